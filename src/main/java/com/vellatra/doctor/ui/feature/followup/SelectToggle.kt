package com.vellatra.doctor.ui.feature.followup

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.FollowUp

// While selection mode is on, adds the row's encounter to the selection or removes it.
internal class SelectToggle(
    private val f: FollowUp,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
            ) : () -> Unit {
    override fun invoke() {
        // Outside selection mode a tap leaves the selection unchanged.
        if (selectionMode.value) {
        // Assigns a new set instead of mutating the old one, so the state holder sees a new value.
        selected.value = if (f.encounterId in selected.value) selected.value - f.encounterId else selected.value + f.encounterId
    }
}
}
