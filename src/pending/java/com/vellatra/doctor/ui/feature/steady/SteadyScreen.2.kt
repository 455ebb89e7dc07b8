package com.vellatra.doctor.ui.feature.steady

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsProfile

private fun steadyIntValue(state: MutableIntState): Int = state.intValue

/**
 * Only the patient id is passed on, not the encounter.
 */
private fun openPatient(onPatient: (String) -> Unit, encounter: Encounter) {
    onPatient(encounter.patient.id)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readCounts(state: MutableState<Map<String, Int>>): Map<String, Int> = state.value

private fun readFirstText(state: MutableState<String>): String = state.value

private fun readSecondText(state: MutableState<String>): String = state.value

private fun readFlag2(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Shows the percentage total while the flag is set, otherwise the number of active methods.
@Composable
private fun RowScope.statusPill(
    n: Int,
    data: OpsProfile?,
    adoptShown: MutableState<Boolean>
) {
    // Null data counts as zero methods. With the flag set, both branches print the same total, so
    // n only changes the tone.
    StatusPill(
        text = if (!readFlag(state = adoptShown)) {
            "${data?.activeMethods?.size ?: 0} 法已建立"
        } else if (n == 100) {
            "合计 ${n}%"
        } else {
            "合计 ${n}%"
        },
        tone = if (!readFlag(state = adoptShown)) {
            // Gold while the flag is unset, whatever n holds.
            PillTone.Gold
        } else if (n == 100) {
            PillTone.Jade
        } else {
            PillTone.Risk
        }
    )
}
