/*
 * Loads the care threads for an encounter's patient by passing only the patient id to the view
 * model's loader.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun fetchCareThreads(
    model: DoctorViewModel,
    encounter: Encounter,
): List<RemoteClinicalApi.RemoteCareThread> = model.loadCareThreads(encounter.patient.id)
