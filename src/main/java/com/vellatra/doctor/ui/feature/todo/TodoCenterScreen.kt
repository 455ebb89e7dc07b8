package com.vellatra.doctor.ui.feature.todo

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PullRefreshContainer
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsultStatus
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RxStatus
import com.vellatra.doctor.ui.feature.p1.AdviceAckSection

/** 待办中心：汇总接诊、签署、审方、随访与会诊待办 */
@Composable
fun TodoCenterScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenEncounter: (Encounter) -> Unit,
    onOpenPost: (encounterId: String) -> Unit,
    onOpenPharmacy: () -> Unit,
    onOpenPrescriptions: () -> Unit,
    onOpenFollowUp: () -> Unit,
    onOpenConsult: () -> Unit,
) {
    // The state is collected once, and every list below is recomputed from that snapshot on each
    // recomposition, so the counts and rows always come from the same data.
    val state by vm.state.collectAsState()
    val session = state.session
    val waiting = state.encounters.filter { it.status == EncounterStatus.WAITING }
    val inConsult = state.encounters.filter { it.status == EncounterStatus.IN_CONSULT }
    val pendingDrafts = state.records.filter { it.status == RecordStatus.DRAFT }
    // Drafts are turned into a set of encounter ids, so two drafts on one encounter add 1 to
    // pendingCount, not 2.
    val draftEncounterIds = pendingDrafts.map { it.encounterId }.toSet()
    // A completed encounter counts as unsigned only if it has no draft record and no signed
    // record. Leaving out encounters that have drafts keeps them from being listed twice. For
    // example, a completed encounter with one draft appears only in the draft rows, and one with a
    // signed record appears nowhere.
    val completedUnsigned = state.encounters.filter { enc ->
        enc.status == EncounterStatus.COMPLETED && enc.id !in draftEncounterIds &&
            state.records.none { it.encounterId == enc.id && it.status == RecordStatus.SIGNED }
    }
    val pendingCount = draftEncounterIds.size + completedUnsigned.size
    val pendingRx = state.prescriptions.filter { it.status == RxStatus.PENDING }
    // A follow-up is overdue when remainDays is zero or negative, so one due today is included.
    val overdueFw = state.followUps.filter { it.remainDays <= 0 }
    val invitedConsults = state.consults.filter { it.status == ConsultStatus.INVITED }
    // Pending prescriptions are left out of this total. With 2 waiting, 1 in consult, 3 to sign, 0
    // overdue and 1 invite, the total is 7, however many prescriptions are pending.
    val totalCount = waiting.size + inConsult.size + pendingCount + overdueFw.size + invitedConsults.size

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The trailing pill turns Gold when any counted item remains and Jade when the total is
        // zero.
        DoctorTopBar(
            title = "待办",
            subtitle = "按风险与等待时长排序 · 审计留痕请到「我的」",
            onBack = onBack,
            trailing = { StatusPill("$totalCount 项", if (totalCount > 0) PillTone.Gold else PillTone.Jade) },
        )
        // The container supplies the modifier that carries the pull gesture, so it must be passed
        // to the LazyColumn. weight(1f) gives the list all the height left below the top bar.
        PullRefreshContainer(onRefresh = { vm.refreshNow() }, modifier = Modifier.weight(1f)) { pull ->
            LazyColumn(
                modifier = pull,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each tile shows Jade when its queue is empty and a warning or info tone
                // otherwise, so a clear day reads as all green.
                item {
                    SectionCard(title = "今日概览") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            StatTile("${waiting.size}", "待接诊", Modifier.weight(1f),
                                if (waiting.isEmpty()) PillTone.Jade else PillTone.Gold)
                            StatTile("$pendingCount", "待签署", Modifier.weight(1f),
                                if (pendingCount == 0) PillTone.Jade else PillTone.Gold)
                            StatTile("${overdueFw.size}", "随访到期", Modifier.weight(1f),
                                if (overdueFw.isEmpty()) PillTone.Jade else PillTone.Risk)
                        }
                        Spacer(Modifier.size(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The pending-prescription tile stays Neutral at any count, which
                            // matches its exclusion from the total.
                            StatTile("${pendingRx.size}", "待审方（药师）", Modifier.weight(1f), PillTone.Neutral)
                            StatTile("${invitedConsults.size}", "会诊邀请", Modifier.weight(1f),
                                if (invitedConsults.isEmpty()) PillTone.Jade else PillTone.Info)
                            StatTile("${inConsult.size}", "接诊中", Modifier.weight(1f),
                                if (inConsult.isEmpty()) PillTone.Jade else PillTone.Info)
                        }
                    }
                }

                // These items are added every time, whatever the filtered lists hold, so they
                // appear above the clinical queues even when every queue is empty.
                item { AdviceAckSection(vm) }
                // Red flags, refill requests and lost-contact risks sit above the clinical queues.
                item(content = ComposableSingletonsTodoCenterScreenKt.criticalFlagItem)
                item(content = ComposableSingletonsTodoCenterScreenKt.refillTodoItem)
                item(content = ComposableSingletonsTodoCenterScreenKt.lostContactItem)
                item(content = ComposableSingletonsTodoCenterScreenKt.quietHoursNoticeItem)

                // Each queue section is added only when its list is non-empty, so an empty queue
                // leaves no header behind.
                if (waiting.isNotEmpty()) {
                    item {
                        SectionGroup("待接诊 ${waiting.size}") {
                            waiting.forEach { enc ->
                                TodoRow(
                                    icon = Icons.Default.Person,
                                    tone = PillTone.Gold,
                                    title = "${enc.patient.name} · ${enc.patient.gender} · ${enc.patient.age}岁",
                                    sub = "${enc.slot} · ${enc.reason}",
                                    actionLabel = "开始诊前准备",
                                ) { onOpenEncounter(enc) }
                            }
                        }
                    }
                }
                if (inConsult.isNotEmpty()) {
                    item {
                        SectionGroup("接诊中 ${inConsult.size}") {
                            inConsult.forEach { enc ->
                                TodoRow(
                                    icon = Icons.Default.Notifications,
                                    tone = PillTone.Info,
                                    title = enc.patient.name,
                                    sub = "本次接诊尚未结束 · ${enc.reason}",
                                    actionLabel = "继续侍诊",
                                ) { onOpenEncounter(enc) }
                            }
                        }
                    }
                }
                // The section is gated on pendingCount, which covers both drafts and
                // completed-but-unsigned encounters. Its rows come from both lists.
                if (pendingCount > 0) {
                    item {
                        SectionGroup("待签署 ${pendingCount}") {
                            // Draft rows open the post screen by the record's encounterId.
                            // takeLast(6) shows the last six characters of the id, or the whole id
                            // if it is shorter.
                            pendingDrafts.forEach { rec ->
                                TodoRow(
                                    icon = Icons.Default.Warning,
                                    tone = PillTone.Gold,
                                    title = rec.patientName,
                                    sub = "医案草稿未签署 · ${rec.syndrome} · 就诊尾号 ${rec.encounterId.takeLast(6)}",
                                    actionLabel = "继续签署",
                                ) { onOpenPost(rec.encounterId) }
                            }
                            // These encounters have no draft, so the post screen is opened with
                            // the encounter's own id.
                            completedUnsigned.forEach { enc ->
                                TodoRow(
                                    icon = Icons.Default.Warning,
                                    tone = PillTone.Gold,
                                    title = enc.patient.name,
                                    sub = "本次就诊已完成，但医案尚未签署",
                                    actionLabel = "去签署",
                                ) { onOpenPost(enc.id) }
                            }
                        }
                    }
                }
                if (pendingRx.isNotEmpty()) {
                    item {
                        SectionGroup("处方待药师审 ${pendingRx.size}") {
                            // Only the first five prescriptions get rows, but the header shows the
                            // full count. With 8 pending, the header reads 8 and five rows are
                            // drawn.
                            pendingRx.take(5).forEach { rx ->
                                TodoRow(
                                    icon = Icons.Default.Medication,
                                    tone = PillTone.Gold,
                                    title = "${rx.patientName} · 处方尾号 ${rx.id.takeLast(6)}",
                                    sub = "${rx.items.size} 味 · ${rx.doses} 剂 · 医师 ${rx.doctorName}",
                                    actionLabel = "查看处方",
                                ) { onOpenPrescriptions() }
                            }
                            // session may be null, and then the button is hidden. Only the
                            // pharmacist role gets the workbench entry; everyone else reaches
                            // prescriptions through the rows.
                            if (session?.role == DoctorRole.PHARMACIST) {
                                GhostAction("进入审方工作台", onOpenPharmacy)
                            }
                        }
                    }
                }
                if (overdueFw.isNotEmpty()) {
                    item {
                        SectionGroup("随访到期 ${overdueFw.size}") {
                            // As with prescriptions, the rows stop at five while the header keeps
                            // the full overdue count.
                            overdueFw.take(5).forEach { fu ->
                                val done = fu.tasks.count { it.done }
                                val tot = fu.tasks.size
                                // A follow-up with no tasks shows a not-recorded label instead of
                                // "0/0". With 2 of 5 tasks done, it reads "任务 2/5".
                                val taskInfo = if (tot == 0) "任务 未记录" else "任务 $done/$tot"
                                TodoRow(
                                    icon = Icons.Default.DateRange,
                                    tone = PillTone.Risk,
                                    title = fu.patientName,
                                    sub = "已到期 · ${fu.syndrome} · $taskInfo",
                                    actionLabel = "查看随访",
                                ) { onOpenFollowUp() }
                            }
                        }
                    }
                }
                if (invitedConsults.isNotEmpty()) {
                    item {
                        SectionGroup("会诊邀请 ${invitedConsults.size}") {
                            invitedConsults.forEach { cc ->
                                TodoRow(
                                    icon = Icons.Default.Notifications,
                                    tone = PillTone.Info,
                                    title = "${cc.patientName} · ${cc.age}岁",
                                    sub = "${cc.fromOrg} → ${cc.toOrg} · ${cc.question}",
                                    actionLabel = "查看会诊",
                                ) { onOpenConsult() }
                            }
                        }
                    }
                }
                // The empty state depends only on totalCount. It can therefore show while
                // prescriptions are pending or while the fixed items above still show content,
                // which its message allows for.
                if (totalCount == 0) {
                    item {
                        SectionCard {
                            EmptyState(
                                icon = Icons.Default.CheckCircle,
                                title = "临床队列已清空",
                                message = "续方与红旗待办仍可能出现在上方；新的复诊申请、签署与随访到期会出现在这里。",
                                actionLabel = "返回服务台",
                                onAction = onBack,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one clickable to-do line: an icon badge, a title over a subtitle, and an action label
 * on the right. clip is applied before clickable so the press ripple stays inside the rounded
 * corners. The padding comes after clickable so the vertical padding is part of the touch area.
 */
@Composable
private fun TodoRow(
    icon: ImageVector,
    tone: PillTone,
    title: String,
    sub: String,
    actionLabel: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon = icon, tone = tone, size = 30)
        Spacer(Modifier.size(10.dp))
        // weight(1f) lets the text column take the free width, so the action label stays pinned to
        // the right edge. The subtitle is capped at two lines.
        Column(Modifier.weight(1f)) {
            Text(title, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text(sub, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, maxLines = 2)
        }
        Spacer(Modifier.size(8.dp))
        Text(actionLabel, color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Draws a full-width rounded button with a soft gold background and its label centred. It is used
 * under the prescription rows for the pharmacist workbench.
 */
@Composable
private fun GhostAction(label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.goldSoft)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
    ) {
        Text(label, color = DoctorPalette.gold, style = MaterialTheme.typography.labelMedium)
    }
}
