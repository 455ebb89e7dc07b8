package com.vellatra.doctor.ui.feature.plan

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.PlanAction

/**
 * Create a follow-up task derived from the current encounter and plan action.
 *
 * Returns the error message from the view model, if any.
 */
public suspend fun createFollowUpTaskOrError(
  vm: DoctorViewModel,
  encounter: Encounter,
  action: PlanAction,
  due: String,
): String? = vm.createFollowUpTask(
  encounterId = encounter.id,
  title = action.action,
  method = action.code,
  dueDate = due,
)
