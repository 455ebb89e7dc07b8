package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Any throwable from the remote call other than cancellation becomes null, so callers cannot tell a missing plan from a
 * failed fetch.
 */
internal suspend fun fetchDiseasePlanOrNull(diseaseId: String): RemoteClinicalApi.RemoteDiseasePlan? =
    try { withContext(Dispatchers.IO) { RemoteClinicalApi().fetchDiseasePlan(diseaseId) } } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
