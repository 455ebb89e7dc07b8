/*
 * Builds a follow-up reminder text for one FollowUp, sends it off the main thread and reports the
 * result through shared Compose state. The overdue flag picks the opening of the message and the
 * status text shown afterwards. After a successful overdue send, the encounter id is also added to
 * the escalated set, so callers can see which follow-ups were escalated.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FollowUp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private class BuildFollowUpReminder(
    private val f: FollowUp,
    private val scope: CoroutineScope,
    private val overdue: Boolean,
    private val vm: DoctorViewModel,
    private val escalatedState: MutableState<Set<String>>,
    private val messageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val openTaskCount = f.tasks.count { !it.done }
        val body = buildString {
            append(if (overdue) "复诊已逾期" else "复诊提醒")
            append("：${f.patientName}，请按计划复诊")
            // The day count is added only when dueDays is positive, so zero or negative values
            // leave it out.
            if (f.dueDays > 0) append("（诊后 ${f.dueDays} 天）")
            append("。")
            if (openTaskCount > 0) {
                append("尚有 $openTaskCount 项随访任务未完成：")
                append(f.tasks.filter { !it.done }.joinToString("；") { it.title })
                append("。")
            }
            append("如有不适请随时留言。")
        }
        scope.launch {
            // A null result means the send succeeded; any other string is shown to the user as the
            // error.
            val err = withContext(Dispatchers.IO, CareMessageSender(vm, f, body))
            if (err == null) {
                if (overdue) escalatedState.value = escalatedState.value + f.encounterId
                messageState.value =
                    if (overdue) "逾期升级提醒已发送到患者端；24 小时未回应请转电话随访"
                    else "复诊提醒已发送到患者端"
            } else {
                messageState.value = err
            }
        }
    }
}
