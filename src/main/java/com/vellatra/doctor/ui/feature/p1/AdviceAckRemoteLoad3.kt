/*
 * Packages the advice fetch for one subject as a suspend block; AdviceAckSave passes it to
 * withContext so the fetch runs on the IO dispatcher.
 */
package com.vellatra.doctor.ui.feature.p1

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

internal class AdviceAckRemoteLoad3(
  private val vm: DoctorViewModel,
  private val subjectId: String,
) : suspend (CoroutineScope) -> List<RemoteClinicalApi.RemoteAdvice> {
  override suspend fun invoke(scope: CoroutineScope): List<RemoteClinicalApi.RemoteAdvice> = vm.loadAdvices(subjectId)
}
