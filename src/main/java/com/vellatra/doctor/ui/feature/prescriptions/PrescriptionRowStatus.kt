/*
 * Draws the status pills for one prescription row. While selection mode is on, a selection pill
 * comes first, and its text and tone depend on whether the prescription id is in the selected set;
 * the pill for the prescription's own status is always drawn. Both states are read through value
 * inside a composable, so a change to either one recomposes the pills.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.data.Prescription

class PrescriptionRowStatus(private val prescription: Prescription,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection marker is only shown while in selection mode
            if (selectionMode.value) {
                // Set membership is tested separately for the text and the tone; Jade marks a
                // selected row and Neutral an unselected one.
                StatusPill(
                    if (prescription.id in selected.value) "\u5df2\u9009" else "\u9009\u62e9",
                    if (prescription.id in selected.value) PillTone.Jade else PillTone.Neutral,
                )
                // Padding of 2 dp on each side of an empty spacer leaves a 4 dp gap between the
                // two pills.
                Spacer(Modifier.padding(horizontal = 2.dp))
            }
            StatusPill(prescription.status.label, prescription.status.tone())
        }
    }
}
