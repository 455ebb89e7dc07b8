/*
 * Holds a view model and subject id and, when invoked, returns that subject's advices from
 * vm.loadAdvices, so it can serve as a withContext block.
 */
package com.vellatra.doctor.ui.feature.p1

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

internal class AdviceReceiptRemoteLoad1(
  private val vm: DoctorViewModel,
  private val subjectId: String,
) : suspend (CoroutineScope) -> List<RemoteClinicalApi.RemoteAdvice> {
  override suspend fun invoke(scope: CoroutineScope): List<RemoteClinicalApi.RemoteAdvice> = vm.loadAdvices(subjectId)
}
