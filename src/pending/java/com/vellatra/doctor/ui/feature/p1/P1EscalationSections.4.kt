package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全局逾期医嘱 + 升级
 */
@Composable
private fun AdviceAckSection(model: DoctorViewModel?) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val receipts by P1DemoStores.adviceReceipts.collectAsState()
    var snack by remember { mutableStateOf<String?>(null) }
    var warn by remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    val pending = receipts.filter { it.ackAt == null }
    val overdue = pending.filter { P1DemoStores.isAdviceOverdue(it) }

    LaunchedEffect(Unit) {
        P1DemoStores.hydrateAdviceReceipts(context)
    }

    SectionCard(
        title = "待确认医嘱",
        trailing = {
            // Overdue takes precedence over the plain unread count
            StatusPill(
                text = when {
                    // Empty is checked first because with no receipts pending is also empty and
                    // would otherwise show "全部已读".
                    receipts.isEmpty() -> "未记录"
                    // Overdue receipts are a subset of pending, so they are checked before the
                    // all-read case.
                    overdue.size > 0 -> "${overdue.size} 逾期"
                    pending.size == 0 -> "全部已读"
                    else -> "${pending.size} 未读"
                },
                tone = when {
                    receipts.isEmpty() -> PillTone.Neutral
                    overdue.size > 0 -> PillTone.Risk
                    pending.size == 0 -> PillTone.Jade
                    else -> PillTone.Gold
                },
            )
        },
    ) {
        Text(
            text = "逾期 ${overdue.size} 条 · 待读 ${pending.size} 条 · 推送失败 ${receipts.count { P1DemoStores.isAdviceDeliveryFailed(it) }}",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        receipts.filter { P1DemoStores.isAdviceDeliveryFailed(it) }.forEach { r ->
            AuditRow("推送 #${r.adviceId}", "自动重试耗尽，请手机端同步后升级", PillTone.Risk)
        }
        // Only the first three overdue receipts get action buttons. The count above still includes
        // all of them.
        overdue.take(3).forEach { receipt ->
            GhostButton(
                text = "督办并升级 · ${receipt.subjectId}",
                loading = syncing,
                onClick = {
                    scope.launch {
                        // One syncing flag drives the loading state of every escalate button and
                        // the server-sync button, so all of them show loading while any one
                        // request runs.
                        syncing = true
                        val remote = if (model != null) {
                            withContext(Dispatchers.IO) {
                                // A failed or unreachable server call yields an empty list, so it
                                // is handled the same as a server that does not report this advice
                                // as read.
                                runCatching {
                                    @Suppress("DEPRECATION")
                                    model.api.listServerAdvices(receipt.subjectId)
                                }.getOrDefault(emptyList())
                            }
                        } else {
                            emptyList()
                        }
                        // The store is merged only when the server returned something, so a failed
                        // call leaves the local receipts unchanged.
                        if (remote.isNotEmpty()) {
                            P1DemoStores.mergeServerAdvices(context, remote)
                        }
                        // Empty remote (no model, call failed, or nothing returned) makes warn
                        // true, so the advice is escalated locally. Only a server entry with the
                        // same id and read set avoids escalation.
                        warn = remote.none { it.id == receipt.adviceId && it.read }
                        snack = if (warn) {
                            P1DemoStores.escalateOverdueAdvice(context, receipt.adviceId)
                        } else {
                            "服务器已同步为已读"
                        }
                        syncing = false
                    }
                },
            )
            GhostButton(
                text = "本机记录督办 · ${receipt.subjectId}",
                onClick = { snack = P1DemoStores.escalateOverdueAdvice(context, receipt.adviceId) },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(
                text = "从服务器同步",
                loading = syncing,
                modifier = Modifier.weight(1f),
                onClick = {
                    scope.launch {
                        syncing = true
                        val added = withContext(Dispatchers.IO) {
                            // With no model, nothing is pulled and the result counts as 0 added.
                            model?.let { P1DemoStores.pullServerAdvicesIntoReceipts(context, it) } ?: 0
                        }
                        snack = if (added > 0) "已同步 $added 条服务器医嘱" else "未模拟器可用的服务器医嘱"
                        syncing = false
                    }
                },
            )
        }
        snack?.let { InfoBanner(it, if (warn) PillTone.Gold else PillTone.Jade) }
    }
}

/**
 * 该会诊单医嘱送达状态
 */
@Composable
fun AdviceReceiptOnRecord(encounterId: String, model: DoctorViewModel? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val receipts by P1DemoStores.adviceReceipts.collectAsState()
    var snack by remember { mutableStateOf<String?>(null) }
    var warn by remember { mutableStateOf(false) }

    // Keyed on encounterId and model, so hydration and the server query rerun when either changes,
    // such as after login.
    LaunchedEffect(encounterId, model) {
        P1DemoStores.hydrateAdviceReceipts(context)
        // Reads the store's current value rather than the collected state, because the snapshot
        // may not yet reflect the hydration just above. The first receipt for the encounter
        // supplies the subject id.
        val subjectId = P1DemoStores.adviceReceipts.value.firstOrNull { it.encounterId == encounterId }?.subjectId
        if (model != null && !subjectId.isNullOrBlank()) {
            val remote = withContext(Dispatchers.IO) {
                runCatching {
                    @Suppress("DEPRECATION")
                    model.api.listServerAdvices(subjectId)
                }.getOrDefault(emptyList())
            }
            if (remote.isNotEmpty()) {
                P1DemoStores.mergeServerAdvices(context, remote)
            }
        }
    }

    // With no receipt for this encounter, nothing is shown. The effect above still runs and may
    // populate one later.
    val receipt = receipts.firstOrNull { it.encounterId == encounterId } ?: return

    SectionCard(
        title = "嘱咐已读回执",
        trailing = {
            StatusPill(
                text = if (receipt.ackAt != null) "患者已读" else "未读",
                tone = if (receipt.ackAt != null) PillTone.Jade else PillTone.Gold,
            )
        },
    ) {
        Text(
            text = when {
                // localOnly distinguishes an acknowledgement recorded on this device from one
                // confirmed by the server.
                receipt.ackAt != null && !receipt.localOnly -> "患者已读 · ${receipt.ackAt}"
                receipt.ackAt != null -> "患者已读 · ${receipt.ackAt}（本机记录）"
                else -> "未读 · 签署 ${receipt.signedAt}"
            },
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft,
        )
        // Syncing is offered only while unread. Once acknowledged, the button is removed.
        if (receipt.ackAt == null) {
            Spacer(Modifier.height(6.dp))
            GhostButton(
                text = "同步已读状态",
                onClick = {
                    scope.launch {
                        if (model != null) {
                            val remote = withContext(Dispatchers.IO) {
                                runCatching {
                                    @Suppress("DEPRECATION")
                                    model.api.listServerAdvices(receipt.subjectId)
                                }.getOrDefault(emptyList())
                            }
                            // Decided from the raw server response before merging, so the message
                            // matches what the server reported.
                            val acked = remote.any { it.id == receipt.adviceId && it.read }
                            if (remote.isNotEmpty()) {
                                P1DemoStores.mergeServerAdvices(context, remote)
                            }
                            if (acked) {
                                snack = "服务器已同步为已读"
                                warn = false
                            } else {
                                snack = "服务器尚未读或不可达（本机记录：点「我已读」）"
                                warn = true
                            }
                        } else {
                            snack = "未登录，无法查询网关"
                            warn = true
                        }
                    }
                },
            )
        }
        snack?.let {
            Spacer(Modifier.height(6.dp))
            InfoBanner(it, if (warn) PillTone.Gold else PillTone.Jade)
        }
    }
}
