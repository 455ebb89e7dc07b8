package com.vellatra.doctor.ui.feature.p1

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

// Small helpers that read and write the Compose state values used by the standard acknowledgement section.
private fun writeIntState(state: MutableState<Int>, value: Int) {
    // Assigning value goes through the Compose snapshot system, so composables that read this
    // state are scheduled to recompose.
    state.value = value
}

/**
 * Reading value during composition subscribes the calling composable to later writes.
 */
private fun readIntState(state: MutableState<Int>): Int = state.value

private fun readStringState(state: MutableState<String>): String = state.value

private fun readAckItemState(state: MutableState<P1DemoStores.StandardAckItem>): P1DemoStores.StandardAckItem = state.value

private fun readMigrateStrategyState(state: MutableState<P1DemoStores.ActiveCaseMigrateStrategy>): P1DemoStores.ActiveCaseMigrateStrategy = state.value

private fun readStrategyMapState(
    state: MutableState<Map<String, P1DemoStores.ActiveCaseMigrateStrategy>>,
): Map<String, P1DemoStores.ActiveCaseMigrateStrategy> = state.value
