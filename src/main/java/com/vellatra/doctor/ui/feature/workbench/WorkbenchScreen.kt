/*
 * Builds the doctor's workbench dashboard in Compose. It reads one DoctorState snapshot from the
 * view model and derives to-do counts from encounters, records, prescriptions, follow-ups and
 * consults. It then lays those counts out as cards of clickable rows. Every row is drawn by
 * WorkRow and only forwards its click to one of the callbacks passed in, so the screen never
 * changes state itself. The same derived counts feed the top-bar pill, the to-do card and the
 * output card, so they agree within one recomposition.
 */
package com.vellatra.doctor.ui.feature.workbench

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
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.CollapsibleSection
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.nav.DoctorSurface
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsultStatus
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.FamousCaseArchive
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RxStatus
import com.vellatra.doctor.data.todayEncounters
import com.vellatra.doctor.ui.feature.p1.WeeklyQcSection

/**
 * The first twelve navigation callbacks are required, while the rest default to no-op lambdas so
 * callers may leave them out.
 */
@Composable
fun WorkbenchScreen(
    vm: DoctorViewModel,
    onOpenClinic: () -> Unit,
    onOpenRecords: () -> Unit,
    onOpenPrescriptions: () -> Unit,
    onOpenFollowUp: () -> Unit,
    onOpenCollaboration: () -> Unit,
    onOpenAgentMonitor: () -> Unit,
    onOpenJourney: () -> Unit,
    onOpenHub: () -> Unit,
    onOpenRegister: () -> Unit,
    onOpenSpaces: () -> Unit,
    onOpenCapabilities: () -> Unit,
    onOpenOutput: () -> Unit = {},
    onOpenInsights: () -> Unit = {},
    onOpenIntervention: () -> Unit = {},
    onOpenUnifiedSupply: () -> Unit = {},
    onOpenPersonalPlan: () -> Unit = {},
    onOpenDevices: () -> Unit = {},
    onOpenDataReflow: () -> Unit = {},
    onOpenTools: () -> Unit = {},
) {
    // collectAsState recomposes the whole screen on every emission of vm.state, so every count
    // below is recomputed from the latest snapshot.
    val state by vm.state.collectAsState()
    val context = LocalContext.current

    // 名家医案档案总数
    val caseTotal by produceState(initialValue = 0) {
        value = FamousCaseArchive.summary(context).total
    }

    // ===== 服务台待办：同源 DoctorState =====
    val todayEncounters = state.encounters.todayEncounters().count { it.status == EncounterStatus.WAITING }
    // Encounter ids come from two sources: records still in DRAFT, and COMPLETED encounters that
    // have no SIGNED record. One encounter can land in both lists, for example a completed
    // encounter whose record is a draft, so duplicates are expected here.
    val pendingDraftEnc = state.records.filter { it.status == RecordStatus.DRAFT }.map { it.encounterId } +
        state.encounters.filter { e ->
            e.status == EncounterStatus.COMPLETED && state.records.none { it.encounterId == e.id && it.status == RecordStatus.SIGNED }
        }.map { it.id }
    // Deduplicates by encounter id. For example, drafts for E1 and E2 plus completed unsigned E2
    // and E3 give the list [E1, E2, E2, E3], and the set size is 3.
    val pendingRecords = pendingDraftEnc.toSet().size
    val pendingRx = state.prescriptions.count { it.status == RxStatus.PENDING }
    // A remainDays of zero or below counts as due, so both due-today and overdue follow-ups are
    // included.
    val followUpDue = state.followUps.count { it.remainDays <= 0 }
    val invitedConsults = state.consults.count { it.status == ConsultStatus.INVITED }
    val waitingEnc = state.encounters.count { it.status == EncounterStatus.WAITING }
    val inConsultEnc = state.encounters.count { it.status == EncounterStatus.IN_CONSULT }
    // pendingRx is left out, so prescriptions awaiting the pharmacist never turn the pill gold.
    // Waiting and in-consult counts span all encounters, not just today's. Example: 2 waiting + 1
    // in consult + 3 records + 0 follow-ups + 1 invite = 7.
    val totalTodo = waitingEnc + inConsultEnc + pendingRecords + followUpDue + invitedConsults

    // The LazyColumn below takes weight(1f), so it fills the height left under the top bar and
    // scrolls on its own.
    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "服务台工作区",
            subtitle = "接诊 · 医案 · 随访 · 协同与治理",
            trailing = { StatusPill("$totalTodo 项待办", if (totalTodo > 0) PillTone.Gold else PillTone.Jade) },
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ===== 今日待办 =====
            item {
                SectionCard(
                    title = "今日待办", trailing = { StatusPill("$totalTodo 项", if (totalTodo > 0) PillTone.Gold else PillTone.Jade) },
                ) {
                    // Every term of totalTodo is a non-negative count, so zero means all five are
                    // zero. Otherwise each row below appears only when its own count is above
                    // zero.
                    if (totalTodo == 0) {
                        Text(
                            "今日待办已清空；可查看下方产出或标准更新。",
                            style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft,
                        )
                    } else {
                        if (waitingEnc > 0) WorkRow(Icons.Default.PersonAdd, "待接诊患者", "已提交复诊申请，等待接诊", "$waitingEnc 位", PillTone.Gold, onOpenClinic)
                        if (inConsultEnc > 0) WorkRow(Icons.Default.LocalHospital, "接诊中", "继续未完成的诊中记录", "$inConsultEnc 位", PillTone.Info, onOpenClinic)
                        if (pendingRecords > 0) WorkRow(Icons.Default.Description, "待签医案", "草稿或已完成未签，需医师签署", "$pendingRecords 份", PillTone.Gold, onOpenRecords)
                        if (followUpDue > 0) WorkRow(Icons.Default.Notifications, "随访到期", "超窗未复盘，优先联系", "$followUpDue 人", PillTone.Risk, onOpenFollowUp)
                        if (invitedConsults > 0) WorkRow(Icons.Default.Verified, "会诊邀请", "待确认是否参加", "$invitedConsults 个", PillTone.Info, onOpenCollaboration)
                    }
                    // The source note is shown in both branches, after either the empty message or
                    // the rows.
                    Spacer(Modifier.size(8.dp))
                    Text("口径：与服务台、待办中心同源；只统计需要医生处理的事项。",
                        style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                }
            }

            // ===== 今日产出：排班/医案/处方/随访/洞察 =====
            item {
                SectionCard(title = "今日产出", trailing = { StatusPill("今日", PillTone.Neutral) }) {
                    // Uses today's waiting count, so this pill can differ from the to-do card when
                    // waiting encounters from other days remain.
                    WorkRow(Icons.Default.DateRange, "门诊与排班", "今日队列、到诊与叫号", if (todayEncounters > 0) "$todayEncounters 位待诊" else "已清空", if (todayEncounters > 0) PillTone.Gold else PillTone.Jade, onOpenClinic)
                    // When nothing is pending, it shows the number of signed records instead. For
                    // example, 0 pending and 5 signed gives "5 份已签".
                    WorkRow(Icons.Default.Description, "临床医案库", "查阅全文、版本与关联处方", "${if (pendingRecords > 0) "$pendingRecords 份待签" else "${state.records.filter { it.status == RecordStatus.SIGNED }.size} 份已签"}", if (pendingRecords > 0) PillTone.Gold else PillTone.Jade, onOpenRecords)
                    // The prescription row is shown only when compliance.onlinePrescription is
                    // true. pendingRx is still computed either way.
                    if (state.compliance.onlinePrescription) {
                        WorkRow(Icons.Default.Medication, "处方与审方", "药师审方、退回与调配", if (pendingRx > 0) "$pendingRx 张药师待审" else "无待审", if (pendingRx > 0) PillTone.Gold else PillTone.Jade, onOpenPrescriptions)
                    }
                    WorkRow(Icons.Default.Notifications, "随访闭环", "到期、升级与复盘", if (followUpDue > 0) "$followUpDue 人到期" else "无到期", if (followUpDue > 0) PillTone.Risk else PillTone.Jade, onOpenFollowUp)
                    // The count shown is state.signedCount as held in state, not a filter over
                    // records done here.
                    WorkRow(Icons.Default.Insights, "医案洞察", "已签医案的证型、方药与随访统计", "${state.signedCount} 份已签", PillTone.Info, onOpenInsights)
                }
            }

            // ===== P1 质控：本周回顾 =====
            item {
                // The weekly QC section receives only SIGNED records, re-filtered on each
                // recomposition.
                WeeklyQcSection(
                    signedRecords = state.records.filter { it.status == RecordStatus.SIGNED },
                )
            }

            // ===== 患者作战 =====
            item {
                SectionCard(title = "患者作战", trailing = { StatusPill("总入口", PillTone.Jade) }) {
                    Text(
                        "医生端只做适配建议与签署；套餐确认与支付在患者端完成。",
                        modifier = Modifier.padding(bottom = 6.dp),
                        style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                    )
                    WorkRow(Icons.Default.LocalHospital, "专业干预网络", "公立托底 · 连锁诊所 · 社区站", "三级网络", PillTone.Info, onOpenIntervention)
                    // The tone falls back to Neutral when no ops profiles exist, so an empty
                    // roster does not show the active Jade tone.
                    WorkRow(Icons.Default.Spa, "一人一方 · 慢病套餐", "单一慢病 / 多慢病 · 按缺口组装组件 · 先选患者", "${state.opsProfiles.size} 人在管", if (state.opsProfiles.isEmpty()) PillTone.Neutral else PillTone.Jade, onOpenPersonalPlan)
                    WorkRow(Icons.Default.ShoppingBag, "万方归一 · 医养选品", "医/养分列 · 缺口归一 · 养·建议走照护消息", "查看选品", PillTone.Neutral, onOpenUnifiedSupply)
                    WorkRow(Icons.Default.Science, "设备与数据回流", "医案设备 · 戒指/手环 · 数据回流（未接入）", "设备与治理", PillTone.Neutral, onOpenDevices)
                }
            }

            // ===== 协作与工具 =====
            item {
                CollapsibleSection(
                    title = "协作与工具",
                    subtitle = "会诊、教学、旅程与登记 · 默认收起",
                ) {
                    // Repeats the consult-invite count from the to-do card, but shows an entry
                    // label instead of hiding the row when the count is zero.
                    WorkRow(Icons.Default.Verified, "服务协同", "会诊、随访、照护、审方与带教", if (invitedConsults > 0) "$invitedConsults 个邀请" else "进入协同", if (invitedConsults > 0) PillTone.Info else PillTone.Jade, onOpenCollaboration)
                    WorkRow(Icons.Default.Science, "智能体运行监控", "检索、推理与任务执行轨迹（未接入）", "查看", PillTone.Neutral, onOpenAgentMonitor)
                    WorkRow(Icons.Default.Calculate, "临床工具", "评估量表、医学计算器、检验参考与用药安全", "进入", PillTone.Jade, onOpenTools)
                    WorkRow(Icons.Default.MenuBook, "诊疗旅程", "多角色协作与阶段记录", "查看", PillTone.Neutral, onOpenJourney)
                    WorkRow(Icons.Default.PersonAdd, "新建患者", "登记基本信息与就诊目的", "登记", PillTone.Neutral, onOpenRegister)
                    WorkRow(Icons.Default.MenuBook, "知识授权", "学术知识三空间与引用范围", "查看", PillTone.Neutral, onOpenSpaces)
                    WorkRow(Icons.Default.Science, "物理 AI 中枢", "设备与能力总览（预览）", "查看", PillTone.Neutral, onOpenHub)
                }
            }

            // ===== 预览与未接入能力（详情在「能力状态」）=====
            item {
                CollapsibleSection(
                    title = "预览与未接入能力",
                    subtitle = "${DoctorSurface.advancedCount(state.session?.role)} 项 · 不在主流程展示",
                ) {
                    Text(
                        "这些能力只有界面或本地样例，未接入真实后端、模型或设备；进入能力状态查看清单与边界。",
                        style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.size(6.dp))
                    WorkRow(Icons.Default.Verified, "能力状态", "可用 / 预览 / 未接入 · 与页面徽标同源", "查看", PillTone.Neutral, onOpenCapabilities)
                }
            }
        }
    }
}

/**
 * Draws one dashboard row: an icon badge, a title and subtitle, and a status pill. The whole row
 * is a single tap target that calls onClick.
 */
@Composable
private fun WorkRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    status: String,
    tone: PillTone,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The badge uses only two tones: Risk stays Risk, and Gold, Info and Neutral all become
        // Jade. The trailing pill keeps the full tone.
        IconBadge(icon, if (tone == PillTone.Risk) PillTone.Risk else PillTone.Jade, size = 30)
        Spacer(Modifier.size(10.dp))
        // weight(1f) makes the text column take all the width left over, which pushes the status
        // pill to the row's end.
        Column(Modifier.weight(1f)) {
            Text(title, color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            Text(subtitle, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.size(8.dp))
        StatusPill(status, tone)
    }
}
