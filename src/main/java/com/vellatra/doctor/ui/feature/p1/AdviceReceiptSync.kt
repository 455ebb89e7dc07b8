/*
 * Checks whether a patient has read a piece of advice. It loads server data for the advice's
 * subject on the IO dispatcher, merges it into P1DemoStores, then looks up the same adviceId again
 * in the shared adviceReceipts state. The result goes into the caller's banner text and
 * bannerError flag.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.P1DemoStores
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从服务端拉取建议并经 [P1DemoStores.mergeServerAdvices] 合并；只有服务端已读（非本地）才提示患者已读。
 */
internal suspend fun syncAdviceReceiptRead(
    item: P1DemoStores.AdviceReceipt,
    vm: DoctorViewModel?,
    context: Context,
    banner: MutableState<String?>,
    bannerError: MutableState<Boolean>,
) {
    val sid = item.subjectId
    // With no view model or a blank subject id there is nothing to query, so the state is reported
    // as unknown and shown as an error.
    if (vm == null || sid.isBlank()) {
        banner.value = "未获取到服务端已读状态；本页不推断患者已读，请稍后重试。"
        bannerError.value = true
        return
    }
    val fresh = withContext(Dispatchers.IO, AdviceReceiptRemoteLoad1(vm, sid))
    P1DemoStores.mergeServerAdvices(context, fresh)
    val row = P1DemoStores.adviceReceipts.value.firstOrNull { it.adviceId == item.adviceId }
    // A missing row, or an ackAt set only locally (localOnly), is not taken as a read and falls
    // through to the error banner.
    if (row?.ackAt != null && !row.localOnly) {
        banner.value = "已从服务端同步：患者已读 · ${row.ackAt}"
        bannerError.value = false
        return
    }
    banner.value = "未获取到服务端已读状态；本页不推断患者已读，请稍后重试。"
    bannerError.value = true
}
