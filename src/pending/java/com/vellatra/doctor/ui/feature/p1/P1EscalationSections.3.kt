package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.P1DemoStores
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Card listing advice read receipts. Local receipts are hydrated first, then merged with
// server advices per subject when a view model is available.
@Composable
fun AdviceAckSection(model: DoctorViewModel? = null) {
    val ctx = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val adviceReceipts by P1DemoStores.adviceReceipts.collectAsState()
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val hydratedFromServer = remember { mutableStateOf(false) }

    // Keyed on model, so supplying a view model later reruns hydration and the server merge.
    LaunchedEffect(model) {
        P1DemoStores.hydrateAdviceReceipts(ctx)
        // Subject ids are read from the store after local hydration, so only subjects with a local
        // receipt are queried; blank ids are dropped and duplicates collapsed so each is fetched
        // once.
        val subjectIds = P1DemoStores.adviceReceipts.value
            .map { it.subjectId }
            .filter { it.isNotBlank() }
            .distinct()
        // Without a model or any subject, hydratedFromServer stays false and the card keeps the
        // local-only notice.
        if (model == null || subjectIds.isEmpty()) return@LaunchedEffect
        var fromServer = false
        subjectIds.forEach { subjectId ->
            val remote = withContext(Dispatchers.IO) { fetchRemoteAdvice(model, subjectId) }
            if (remote.isNotEmpty()) {
                P1DemoStores.mergeServerAdvices(ctx, remote)
                // One non-empty reply is enough to mark the card as synced; subjects that return
                // nothing do not clear it.
                fromServer = true
            }
        }
        // Written once after the loop, so the notice does not flip while fetches are still
        // running.
        hydratedFromServer.value = fromServer
    }

    val unread = adviceReceipts.count { it.ackAt == null }
    val overdue = adviceReceipts.count { P1DemoStores.isAdviceOverdue(it) }

    SectionCard(
        title = "嘱咐已读回执",
        trailing = {
            StatusPill("$overdue 条超时 · $unread 条未读", PillTone.Gold)
        },
    ) {
        Text(
            if (hydratedFromServer.value) {
                "已与服务端同步；签署超过 24 小时未读会进入日清提醒。"
            } else {
                "当前仅本机记录，未连接服务端；已读状态不会自动同步。超过 24 小时未读会进入日清提醒。"
            },
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        if (adviceReceipts.isEmpty()) {
            Text("暂无嘱咐回执；患者端回执通道未接入，或尚无已签嘱咐。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
        }
        adviceReceipts.forEach { r ->
            val isOverdue = P1DemoStores.isAdviceOverdue(r)
            val escalated = P1DemoStores.isAdviceEscalated(ctx, r.adviceId)
            Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${r.patientName} · 就诊尾号 ${r.encounterId.takeLast(6)}",
                        color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall,
                    )
                    StatusPill(
                        when {
                            // Order matters: a read receipt wins over overdue, and "escalated" is
                            // shown only for overdue receipts.
                            r.ackAt != null -> "患者已读"
                            isOverdue && escalated -> "逾期已升级"
                            isOverdue -> "逾期未读"
                            else -> "未读"
                        },
                        when {
                            r.ackAt != null -> PillTone.Jade
                            isOverdue -> PillTone.Risk
                            else -> PillTone.Gold
                        },
                    )
                }
                Text(r.summary, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                val line = when {
                    // localOnly marks a read state recorded on this device but not confirmed by
                    // the server.
                    r.ackAt != null && !r.localOnly -> "患者已读 · ${r.ackAt}"
                    r.ackAt != null -> "患者已读 · ${r.ackAt}（本机记录）"
                    isOverdue -> "签署 ${r.signedAt} · 超 24h 未读"
                    else -> "签署 ${r.signedAt} · 待患者确认"
                }
                Text(
                    line,
                    color = when {
                        r.ackAt != null -> DoctorPalette.jade
                        isOverdue -> DoctorPalette.risk
                        else -> DoctorPalette.inkFaint
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
                if (r.ackAt == null) {
                    Spacer(Modifier.height(4.dp))
                    GhostButton("同步已读状态") {
                        onSyncRead(
                            coroutineScope,
                            r,
                            model,
                            ctx,
                            message,
                            busy,
                            hydratedFromServer,
                        )
                    }
                }
                // Escalation is offered only for receipts that are both overdue and unread.
                if (isOverdue && r.ackAt == null) {
                    Spacer(Modifier.height(4.dp))
                    GhostButton(
                        if (escalated) "已进入日清" else "升级至日清（逾期）",
                    ) {
                        onEscalate(ctx, r, message)
                    }
                }
            }
        }
        message.value?.let {
            InfoBanner(it, PillTone.Jade)
        }
    }
}

private suspend fun fetchRemoteAdvice(
    model: DoctorViewModel,
    encounterId: String,
): List<P1DemoStores.AdviceServerDto> {
    // A null workspace becomes an empty list, which the caller treats as no server data.
    val workspace = model.fetchConsultationWorkspaceData(encounterId) ?: return emptyList()
    // A blank encounter id falls back to the requested id, and a null or blank patient name gets a
    // placeholder.
    return workspace.adviceReceipts.map { dto ->
        P1DemoStores.AdviceServerDto(
            id = dto.adviceId,
            encounterId = dto.encounterId.ifBlank { encounterId },
            patientName = dto.patientName.orEmpty().ifBlank { "会诊患者" },
            summary = dto.summary,
            signedAt = dto.signedAt,
            readAt = dto.readAt,
        )
    }
}
