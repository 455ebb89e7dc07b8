/*
 * Fetches an organisation's slot-pool plan off the main thread, then writes the result into
 * Compose state.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CareNode
import com.vellatra.doctor.data.OpsSlotPlan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载号源池计划（主线程外取数后再写状态）。
 *
 * 参数：model，ViewModel；node，机构节点；slotLoading，加载中；slotMessage，提示文案；slotPlan，号源池计划输出。
 */
internal suspend fun loadSlotPlan(
    model: DoctorViewModel,
    node: CareNode,
    slotLoading: MutableState<Boolean>,
    slotMessage: MutableState<String?>,
    slotPlan: MutableState<OpsSlotPlan?>,
) {
    // Only the lookup by the node's orgId runs on IO; the state writes below happen back on the
    // caller's context.
    val plan = withContext(Dispatchers.IO) { model.loadSlots(node.orgId) }
    // Cleared on every outcome; nothing here sets it to true.
    slotLoading.value = false
    if (plan == null) {
        slotMessage.value = "号源池未接入；联网后由机构服务回传。"
    } else {
        slotPlan.value = plan
        // The note is shown only for an empty plan; otherwise slotMessage keeps its earlier value.
        if (plan.items.isEmpty() && plan.note.isNotBlank()) slotMessage.value = plan.note
    }
}
