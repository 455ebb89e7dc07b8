package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun launchCarePlanSubmit(
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounter: Encounter,
    carePlanTasks: List<*>,
    resultState: MutableState<String?>,
) {
    scope.launch {
        // The result is written only once submitCarePlan returns and replaces any earlier message;
        // a null result clears it.
        resultState.value = model.submitCarePlan(encounter, carePlanTasks)
    }
}

/**
 * All state here is owned by the caller; this section only reads and writes it.
 */
@Composable
private fun LazyItemScope.careThreadSection(
    careThreads: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
    encounter: Encounter,
    onViewAll: () -> Unit,
    scope: CoroutineScope,
    model: DoctorViewModel,
    careServiceUnavailable: MutableState<Boolean>,
    messageTemplates: MutableState<List<RemoteClinicalApi.RemoteMessageTemplate>>,
    careDraft: MutableState<String>,
    careTemplateId: MutableState<String>,
    careSending: MutableState<Boolean>,
    careResult: MutableState<String?>,
) {
    // Prefer the thread of this encounter, otherwise fall back to the first one.
    val thread =
        careThreads.value.firstOrNull { it.encounterId == encounter.id } ?: careThreads.value.firstOrNull()
    SectionCard(
        title = "照护消息",
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // With no thread the unread count is 0 and the unread pill is hidden.
                val unread = thread?.unreadCount ?: 0
                if (unread > 0) StatusPill("未读 $unread", PillTone.Gold)
                StatusPill("${thread?.messages?.size ?: 0} 条", PillTone.Neutral)
            }
        },
    ) {
        // Only the last four messages are shown; with no thread the list is empty.
        val recentMessages = thread?.messages?.takeLast(4).orEmpty()
        recentMessages.forEach { message ->
            val roleLabel = if (message.senderRole == "doctor") "我" else "患者"
            Text(
                roleLabel,
                color = if (message.senderRole == "doctor") DoctorPalette.jade else DoctorPalette.inkSoft,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(message.body, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
            Text(
                message.createdAt.take(16).replace("T", " "),
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        Text(
            "查看全部会话 >",
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag)).clickable(onClick = onViewAll).padding(horizontal = 4.dp, vertical = 4.dp),
        )
        // When the service is unavailable, templates, the draft field and the send button are all
        // hidden, leaving only this notice.
        if (careServiceUnavailable.value) {
            Text(
                "照护消息服务暂未开通；当前不会伪造会话、未读或发送成功。",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        } else {
            TemplateChipRow(
                messageTemplates.value.map { it.body },
                label = "结构化模板",
                onPick = { body ->
                    careDraft.value = body
                    careTemplateId.value = messageTemplates.value.firstOrNull { it.body == body }?.templateId.orEmpty()
                },
            )
            Spacer(Modifier.height(6.dp))
            DoctorField(
                "发送照护消息",
                careDraft.value,
                placeholder = "例如：请继续按医嘱服药，2 周后复诊；如胃部不适请留言。",
                onValueChange = { careDraft.value = it
                    if (careTemplateId.value.isNotBlank()) careTemplateId.value = "" },
            )
            Spacer(Modifier.height(6.dp))
            GhostButton(
                if (careSending.value) "发送中…" else "发送",
                onClick = {
                    sendReply(scope, careSending, careDraft, careTemplateId, model, encounter, careThreads, careResult)
                },
            )
            careResult.value?.let { result ->
                Text(
                    result,
                    color = if (result.startsWith("已发送")) DoctorPalette.jade else DoctorPalette.risk,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
        Text(
            "只发结构化建议，不做诊断或开方；急症请走急诊流程。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}
