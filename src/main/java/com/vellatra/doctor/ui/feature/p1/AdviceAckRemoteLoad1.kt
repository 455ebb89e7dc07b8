/*
 * Wraps the advice fetch for one subject as a suspend function object that withContext can run as
 * its block.
 */
package com.vellatra.doctor.ui.feature.p1

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

internal class AdviceAckRemoteLoad1(
  private val vm: DoctorViewModel,
  private val subjectId: String,
) : suspend (CoroutineScope) -> List<RemoteClinicalApi.RemoteAdvice> {
  /**
   * The scope is unused.
   */
  override suspend fun invoke(scope: CoroutineScope): List<RemoteClinicalApi.RemoteAdvice> = vm.loadAdvices(subjectId)
}
