/*
 * A no-argument click handler that adds or removes one prescription's id in the shared selected
 * set, and does nothing unless selection mode is on.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Prescription

class PrescriptionRowToggle(private val prescription: Prescription,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke(): Unit {
        if (selectionMode.value) {
            // A new set replaces the old value, so the state holder sees a change: with id b, {a}
            // becomes {a, b}, and a second call turns it back into {a}.
            selected.value = if (prescription.id in selected.value) selected.value - prescription.id else selected.value + prescription.id
        }
    }
}
