/*
 * Shows a patient's header inside a flow row: the name in bold ink, the meta line in faint small
 * type, then the patient's tag as a status pill. All three come from the patient on the one
 * encounter the header holds.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.metaLine

internal class EncounterHeader(
  private val encounter: Encounter,
) {
  /**
   * Declared as an extension on FlowRowScope, so it can only be called inside a flow row, where
   * the three elements sit side by side and wrap to the next line when space runs out.
   */
  @Composable
  fun FlowRowScope.invoke() {
    Text(encounter.patient.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
    Text(encounter.patient.metaLine, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    val tag: String = encounter.patient.tag
    // Tags marking a first visit get the gold tone.
    val tone: PillTone = if (encounter.patient.tag.contains("初")) PillTone.Gold else PillTone.Jade
    // The pill always shows the full tag text; only its tone depends on the character check.
    StatusPill(tag, tone)
  }
}
