package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.P1DemoStores

// Standard-acknowledgement section: pending updates, acknowledged updates and the latest result message.
@Composable
private fun StandardAckSection(
    onOpenDrug: () -> Unit,
    onOpenIntake: ((String) -> Unit)?,
) {
    val context = LocalContext.current
    // The store is reloaded only when this is reassigned, and the two lists below are keyed on it.
    // Every successful write must reassign it, or the lists stay stale. It is not saved across
    // recreation, so it is re-read from the store then.
    var recordFile by remember { mutableStateOf(P1DemoStores.records(context)) }
    var showAcknowledgedOnly by rememberSaveable { mutableStateOf(false) }
    var lastResultMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Compose compares the keys by equality, so a reload that returns an equal value leaves both
    // lists as they were.
    val pending = remember(recordFile) { P1DemoStores.pendingStandardOrUpdateAcks(context) }
    val acknowledged = remember(recordFile) { P1DemoStores.acknowledgedStandardOrUpdateAcks(context) }

    SectionCard(
        icon = DoctorIcon.Shield,
        title = "标准更新确认",
        preview = when {
            // An error from the last acknowledgement outranks the pending count, so the collapsed
            // card shows the failure first.
            errorMessage != null -> "上次提交未成功，可重试或查看错误说明"
            pending.isNotEmpty() -> "${pending.size} 项标准或药品更新待知悉"
            showAcknowledgedOnly && acknowledged.isNotEmpty() -> "${acknowledged.size} 项已确认知悉记录"
            showAcknowledgedOnly -> "展开查看已确认知悉记录"
            else -> "当前无待确认标准更新"
        },
        tone = when {
            errorMessage != null -> PillTone.Jade
            pending.isNotEmpty() -> PillTone.Gold
            else -> PillTone.Jade
        },
        statusText = when {
            // The status pill ignores errorMessage and shows only counts.
            pending.isNotEmpty() -> "${pending.size} 待知悉"
            showAcknowledgedOnly ->
                if (acknowledged.isNotEmpty()) "${acknowledged.size} 已知悉" else "无待确认"
            else -> "无待确认"
        },
        prominence = SectionProminence.Secondary,
        expandedContent = {
            Text(
                text = "有新的诊疗路径、任务模板或药品白名单需要确认。确认后会记录为已知悉，不会改写已签医案。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
            Text(
                text = "不确认不阻断急诊签署；建议在本周内完成。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
            Spacer(Modifier.height(8.dp))
            if (pending.isEmpty()) {
                Text(
                    text = "暂无待确认的标准更新。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.inkSoft,
                )
            }
            pending.forEach { item ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "${standardKindLabel(item.kind)} · ${item.title}",
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.ink,
                            modifier = Modifier.weight(1f),
                        )
                        // Shows the item's own migrate policy. The acknowledgement below applies
                        // its default policy instead.
                        StatusPill(standardPolicyLabel(item.migratePolicy), PillTone.Info)
                    }
                    // The suffix distinguishes updates that can reach patients already under care
                    // from those that apply only to new patients.
                    Text(
                        "${standardVersionLabel(item.versionLabel)} · 发布 ${item.publishedAt}" +
                            if (P1DemoStores.affectsActiveCases(item)) " · 可能影响在管患者" else " · 仅影响新患者",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.height(4.dp))
                    GhostButton(
                        text = "确认知悉",
                        onClick = {
                            errorMessage = null
                            val policy = item.defaultMigratePolicy()
                            val ok =
                                try {
                                    P1DemoStores.acknowledgeStandardUpdate(context, item, policy)
                                    true
                                } catch (e: IllegalStateException) {
                                    // Only IllegalStateException is turned into a message; any
                                    // other exception propagates out of the click handler.
                                    errorMessage = e.message ?: "确认失败"
                                    false
                                }
                            if (ok) {
                                // Reload only after a successful write. On failure the lists stay
                                // as they were and errorMessage carries the reason.
                                recordFile = P1DemoStores.records(context)
                                // Clears an earlier review-submission message so it does not
                                // linger beside the updated list.
                                lastResultMessage = null
                            }
                        },
                    )
                    if (P1DemoStores.requiresOrgApproval(item)) {
                        // Read on every composition rather than remembered, so it picks up a new
                        // status when reassigning recordFile recomposes this row.
                        val orgStatus = P1DemoStores.orgApprovalStatus(context, item.id)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "机构审批：${orgStatus.label}" +
                                (P1DemoStores.orgApprovalAt(context, item.id)?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.labelSmall,
                            color = if (orgStatus == P1DemoStores.OrgApprovalStatus.SUBMITTED) DoctorPalette.gold else DoctorPalette.inkFaint,
                        )
                        // Submission is offered only while no review exists. Once submitted, the
                        // reload changes the status and the button disappears.
                        if (orgStatus == P1DemoStores.OrgApprovalStatus.NONE) {
                            Spacer(Modifier.height(4.dp))
                            GhostButton(
                                text = "提交医务审阅",
                                onClick = {
                                    try {
                                        P1NativeOrgApprovalBridge.requestReview(
                                            context = context,
                                            item = item,
                                            initiatedBy = "演示医师",
                                        )
                                        // Reload so the new approval status is read and the submit
                                        // button is removed.
                                        recordFile = P1DemoStores.records(context)
                                        lastResultMessage =
                                            "已提交「${item.title}」医务审阅申请。智能诊中不会自动放行该标准用于新接诊。"
                                    } catch (e: IllegalStateException) {
                                        // Review failures go to the banner, not errorMessage, so
                                        // they do not change the collapsed preview.
                                        lastResultMessage = e.message ?: "提交失败"
                                    }
                                },
                            )
                        }
                    }
                }
            }

            if (acknowledged.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                acknowledged.forEach { item ->
                    val strategy = P1DemoStores.activeCaseMigrateStrategy(context, item.id)
                    val orgStatus = P1DemoStores.orgApprovalStatus(context, item.id)
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 2.dp),
                    ) {
                        Text(
                            text =
                                buildString {
                                    // A null strategy means no active-case strategy is recorded,
                                    // so only the version is shown.
                                    append(
                                        if (strategy != null) {
                                            "已知悉 ${item.versionLabel} · 在管策略：${strategy.label}"
                                        } else {
                                            "已确认知悉：${item.versionLabel}"
                                        },
                                    )
                                    // The approval status is appended only for items that need
                                    // organisational approval.
                                    if (P1DemoStores.requiresOrgApproval(item)) {
                                        append(" · 机构审批：${orgStatus.label}")
                                    }
                                },
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                        // Same condition as for pending items. This lets an already acknowledged
                        // update that needs approval still get its review request.
                        if (P1DemoStores.requiresOrgApproval(item) &&
                            orgStatus == P1DemoStores.OrgApprovalStatus.NONE
                        ) {
                            Spacer(Modifier.height(4.dp))
                            GhostButton(
                                text = "补交医务审阅",
                                onClick = {
                                    try {
                                        P1NativeOrgApprovalBridge.requestReview(
                                            context = context,
                                            item = item,
                                            initiatedBy = "演示医师",
                                        )
                                        recordFile = P1DemoStores.records(context)
                                        lastResultMessage = "已补交「${item.title}」医务审阅申请。"
                                    } catch (e: IllegalStateException) {
                                        lastResultMessage = e.message ?: "提交失败"
                                    }
                                },
                            )
                        }
                    }
                }
            }

            lastResultMessage?.let { msg ->
                Spacer(Modifier.height(6.dp))
                // Success and failure messages share this banner and its tone.
                InfoBanner(msg, PillTone.Jade)
            }

            Spacer(Modifier.size(4.dp))
            Text(
                "知悉与迁移策略仅记录在本机；医务审阅尚未接入真实推送，也不改写已签医案正文。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        },
    )
}
