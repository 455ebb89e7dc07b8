/*
 * Same shape as the other advice loaders: a suspend function object over a fixed subject id.
 */
package com.vellatra.doctor.ui.feature.p1

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

internal class AdviceReceiptRemoteLoad3(
  private val vm: DoctorViewModel,
  private val subjectId: String,
) : suspend (CoroutineScope) -> List<RemoteClinicalApi.RemoteAdvice> {
  /**
   * Ignores the passed scope and delegates to the view model.
   */
  override suspend fun invoke(scope: CoroutineScope): List<RemoteClinicalApi.RemoteAdvice> = vm.loadAdvices(subjectId)
}
