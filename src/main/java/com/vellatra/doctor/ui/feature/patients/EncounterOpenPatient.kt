/*
 * Binds one encounter to the open-patient callback as a no-argument function that passes that
 * encounter on when invoked.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.data.Encounter

import kotlin.jvm.functions.Function0

private class EncounterOpenPatient(
  private val onOpenPatient: (Encounter) -> Unit,
  private val encounter: Encounter,
) : Function0<Unit> {
  public override fun invoke() {
    onOpenPatient(encounter)
  }
}
