package com.vellatra.doctor.ui.feature.plan

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

/**
 * Create a plan-change record from the drafted changes.
 *
 * Returns the error message from the view model, or null on success.
 */
public suspend fun createPlanChangeOrError(
  vm: DoctorViewModel,
  encounter: Encounter,
  planId: MutableState<String>,
  fromVersion: MutableState<String>,
  toVersion: MutableState<String>,
  draftChanges: MutableState<List<RemoteClinicalApi.PlanChangeItem>>,
): String? {
  // Only the plan id is trimmed, and the state keeps the untrimmed text.
  val resolvedPlanId = planId.value.trim()
  // A version field that is blank or not a plain integer, e.g. "v2" or " 3", is sent as 0.
  return vm.createPlanChange(
    planId = resolvedPlanId,
    subjectId = encounter.patient.id,
    encounterId = encounter.id,
    fromVersion = fromVersion.value.toIntOrNull() ?: 0,
    toVersion = toVersion.value.toIntOrNull() ?: 0,
    changes = draftChanges.value,
  )
}
