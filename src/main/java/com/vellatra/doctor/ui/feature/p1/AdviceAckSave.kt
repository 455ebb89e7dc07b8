/*
 * Refreshes one advice receipt's read status from the server and reports it through three Compose
 * states: banner text, an error flag and a server-confirmed flag.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.P1DemoStores
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdviceAckSave(
  private val item: P1DemoStores.AdviceReceipt,
  private val vm: DoctorViewModel?,
  private val context: Context,
  private val adviceBanner: MutableState<String>,
  private val adviceBannerError: MutableState<Boolean>,
  private val adviceFromServer: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val sid = item.subjectId
    // Without a view model or a subject id, no fetch is tried and the error banner shows right
    // away.
    if (vm == null || sid.isBlank()) {
      adviceBanner.value = "未获取到服务端已读状态；本页不推断患者已读，请稍后重试。"
      adviceBannerError.value = true
      return
    }
    // Only the fetch runs on the IO dispatcher; merging and the state writes resume on the
    // caller's context.
    val fresh = withContext(Dispatchers.IO, AdviceAckRemoteLoad3(vm, sid))
    P1DemoStores.mergeServerAdvices(context, fresh)
    val row = P1DemoStores.adviceReceipts.value.firstOrNull { it.adviceId == item.adviceId }
    // A missing row, or one acknowledged only locally (ackAt set, localOnly true), gets the error
    // banner.
    if (row?.ackAt != null && !row.localOnly) {
      adviceBanner.value = "已从服务端同步：患者已读 · ${row.ackAt}"
      adviceBannerError.value = false
      adviceFromServer.value = true
    } else {
      adviceBanner.value = "未获取到服务端已读状态；本页不推断患者已读，请稍后重试。"
      adviceBannerError.value = true
    }
  }
}
