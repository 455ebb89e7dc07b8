/*
 * Same lookup as fetchCareThreads, keyed by the encounter's patient id, but hands back the model's
 * Result so callers branch on failure.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun fetchCareThreadsResult(
    model: DoctorViewModel,
    encounter: Encounter,
): Result<List<RemoteClinicalApi.RemoteCareThread>> = model.loadCareThreadsResult(encounter.patient.id)
