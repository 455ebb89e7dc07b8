/*
 * Loads the plan changes for an encounter's patient, passing only the patient id to the view
 * model.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun fetchPlanChanges(
    model: DoctorViewModel,
    encounter: Encounter,
): List<RemoteClinicalApi.RemotePlanChange> = model.loadPlanChanges(encounter.patient.id)
