package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.RemoteClinicalApi

/**
 * Any throwable from the remote call becomes null, so callers cannot tell a missing plan from a
 * failed fetch.
 */
internal suspend fun fetchDiseasePlanOrNull(diseaseId: String): RemoteClinicalApi.RemoteDiseasePlan? =
    try { RemoteClinicalApi().fetchDiseasePlan(diseaseId) } catch (_: Throwable) { null }
