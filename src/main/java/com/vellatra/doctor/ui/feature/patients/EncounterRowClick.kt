/*
 * Click handler for one encounter row that chooses its action when it fires, reading batch mode
 * and the selection set from their state objects at that moment, not at construction.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsProfile

import kotlin.jvm.functions.Function0

private class EncounterRowClick(
  private val encounter: Encounter,
  private val ops: OpsProfile?,
  private val onOpenCockpit: (String) -> Unit,
  private val onOpenPatient: (Encounter) -> Unit,
  private val batchMode: MutableState<Boolean>,
  private val batchSelected: MutableState<Set<String>>,
) : Function0<Unit> {
  // In batch mode a tap toggles the patient's selection; otherwise it opens the cockpit or the patient.
  public override fun invoke() {
    if (batchMode.value) {
      // Selection is keyed by patient id and replaced with a new set, so two encounters of the
      // same patient toggle the same entry.
      batchSelected.value = if (batchSelected.value.contains(encounter.patient.id)) {
            batchSelected.value - encounter.patient.id
          } else {
            batchSelected.value + encounter.patient.id
          }
    } else {
      // A non-null ops profile opens the cockpit by patient id; null opens the patient view with
      // the whole encounter.
      if (ops != null) {
        onOpenCockpit(encounter.patient.id)
      } else {
        onOpenPatient(encounter)
      }
    }
  }
}
