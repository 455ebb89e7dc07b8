/*
 * Renders one patient's family-routine page from the view model's state: hero counts, the autonomy
 * ladder, the care tier, family members, follow-up tasks, derived handover gates and review facts,
 * then action and exit buttons. The patient is looked up by subjectId in state.opsProfiles; if it
 * is absent, only the top bar and an empty state are drawn. Four remembered state holders drive a
 * shared notice dialog and a reminder composer. A send runs sendFamilyReminder in the
 * composition's scope, which calls vm.sendCareMessage on Dispatchers.IO and writes the outcome
 * back into those holders; an audit entry follows only after a successful send.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.OpsMiniStat
import com.vellatra.doctor.core.design.OpsTierPill
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.OpsAutonomy
import com.vellatra.doctor.data.OpsHandover

import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The screen is driven by subjectId; onOpenCockpit receives the patient id and onOpenNetwork takes
 * no argument. Every value below is recomputed from the latest state on each recomposition, so a
 * profile that shows up later in state.opsProfiles replaces the empty state without any extra
 * trigger.
 */
@Composable
fun FamilyScreen(
    vm: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit,
    onOpenCockpit: (String) -> Unit,
    onOpenNetwork: () -> Unit,
) {
    val state by vm.state.collectAsState()
    // 只在当前可见的运营档案中查找该患者
    val profile = state.opsProfiles.firstOrNull { it.patientId == subjectId }
    // 跟诊学徒只读
    val canAct = state.session?.role != DoctorRole.APPRENTICE
    // 提示弹窗文案 · 提醒弹窗开关 · 提醒草稿 · 发送中标记
    val noticeState = remember { mutableStateOf<String?>(null) }
    // The holders are kept apart from the delegated vars because sendFamilyReminder receives the
    // holders and writes into them after its suspend call; each var and its holder read and write
    // the same state.
    var notice by noticeState
    val showAlertState = remember { mutableStateOf(false) }
    var showAlert by showAlertState
    val alertDraftState = remember { mutableStateOf("") }
    var alertDraft by alertDraftState
    val alertSendingState = remember { mutableStateOf(false) }
    var alertSending by alertSendingState
    // This scope is bound to the composition, so a send launched from it is cancelled if the
    // screen leaves composition before sendCareMessage returns.
    val scope = rememberCoroutineScope()
    // This is the last encounter in list order whose patient matches the subject. When none
    // matches it falls back to an empty string, which is passed unchanged to sendCareMessage as the
    // encounter id.
    val encounterId = state.encounters.lastOrNull { it.patient.id == subjectId }?.id ?: ""
    // 进入页面时记一次审计
    LaunchedEffect(subjectId) {
        // Keyed on subjectId only, so it runs once per subject. The name is read from profile as
        // it stands when the effect first runs, and "未知患者" is logged if the profile has not been
        // found by then.
        vm.recordAudit("查看家庭日常", profile?.name ?: "未知患者", "subject=$subjectId")
    }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("家庭日常", "专业干预 → 家庭日常 · 习以成性", onBack = onBack)

        if (profile == null) {
            // 不在授权范围内：只给空态
            EmptyState(
                Icons.Default.Person, "该患者不在当前授权范围",
                "跨机构、未分配或已撤回授权的病例不会展示；请从患者战情重新进入。",
            )
            // Leaving the Column lambda here also skips both dialogs, because they are declared
            // further down inside the same Column.
            return@Column
        }

        // This value is nullable. When it is null, the tier pill, the role and condition line and
        // the handover gates each fall back to a pending-assessment display.
        val handover = profile.familyHandover

        // weight(1f) gives the list the height left under the top bar and lets it scroll inside
        // that space.
        LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { OpsDataStatus(state.busy, state.error, state.opsCachedAt) }
            item {
                HeroBand {
                    Text("稳态重建 · 家庭日常", color = DoctorPalette.goldOnDark, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(4.dp))
                    Text("${profile.name} · ${profile.stage.label}", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(6.dp))
                    Text("家庭日常不是结束，是把专业干预转成日子；习以成性，性自为善。", color = DoctorPalette.onDark, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Each stat shows "—" in the neutral tone when its source is empty. For
                        // example, familyDone 2 and familyTotal 5 give "2/5" in jade, while
                        // familyTotal 0 gives "—" whatever familyDone holds. The task stat counts
                        // finished tasks, so three tasks with one done read "1/3".
                        OpsMiniStat(if (profile.familyTotal > 0) "${profile.familyDone}/${profile.familyTotal}" else "—", "家庭提醒", Modifier.weight(1f), tone = if (profile.familyTotal > 0) PillTone.Jade else PillTone.Neutral)
                        OpsMiniStat(if (profile.familyTasks.isNotEmpty()) "${profile.familyTasks.count { it.done }}/${profile.familyTasks.size}" else "—", "日常任务", Modifier.weight(1f), tone = if (profile.familyTasks.isNotEmpty()) PillTone.Gold else PillTone.Neutral)
                        OpsMiniStat(if (profile.familyMembers.isEmpty()) "—" else "${profile.familyMembers.size}", "家庭成员", Modifier.weight(1f), tone = if (profile.familyMembers.isEmpty()) PillTone.Neutral else PillTone.Info)
                    }
                }
            }
            item {
                SectionCard(title = "家庭自为阶梯", trailing = { StatusPill(profile.autonomy.label, tone = PillTone.Jade) }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // Every OpsAutonomy value is visited in declaration order, so the ladder
                        // reads in ordinal order and comparing ordinals decides how far the
                        // patient has climbed. For example, with autonomy at ordinal 1, steps 0
                        // and 1 are jade, step 1 is also semibold, and the later steps stay faint.
                        val steps = OpsAutonomy.values()
                        steps.forEachIndexed { index, step ->
                            // 已到达的阶梯高亮，当前阶梯加粗
                            val reached = step.ordinal <= profile.autonomy.ordinal
                            Text(
                                step.label,
                                color = if (reached) DoctorPalette.jade else DoctorPalette.inkFaint,
                                fontWeight = if (step == profile.autonomy) FontWeight.SemiBold else FontWeight.Normal,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // Separators go only between steps: n steps give n−1 arrows, with none
                            // after the last step.
                            if (index < steps.lastIndex) Text(" → ", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Text(profile.autonomy.hint, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    Text("自为阶梯只表示干预主体下沉，不代表疾病好转或可自行停药；出现红旗立即回到「被提醒」。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
            item {
                // The trailing pill shows the raw handover status, coloured by handoverTone. A
                // status that handoverTone does not recognise is still shown, but in the neutral
                // tone.
                SectionCard(title = "承接层级", trailing = {
                    if (handover != null) StatusPill(handover.status, tone = handoverTone(handover))
                    else StatusPill("待评估", tone = PillTone.Neutral)
                }) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        OpsTierPill(profile.orgTier)
                        Spacer(Modifier.width(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(profile.orgName, color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                if (handover != null) "${handover.role} · ${handover.condition}" else "家庭移交条件待评估",
                                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Highlighting compares orgTier.label with these three literal labels. A
                        // tier whose label matches none of them leaves all three boxes
                        // unhighlighted.
                        TierBox("公立", "普惠托底", current = profile.orgTier.label == "公立", Modifier.weight(1f))
                        TierBox("连锁", "专科干预", current = profile.orgTier.label == "连锁", Modifier.weight(1f))
                        TierBox("社区", "家庭日常", current = profile.orgTier.label == "社区", Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("社区站承接家庭日常：青年中医师 / 家庭医生 / 健康管理师；上转与下沉均须医师确认并留痕。", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.jadeSoft.copy(alpha = 0.7f)).padding(horizontal = 12.dp, vertical = 8.dp))
                }
            }
            item {
                // 家庭成员只展示姓名首字与提醒计数
                SectionCard(title = "家庭成员与授权", trailing = ComposableSingletonsFamilyScreenKt.registeredOnlyPill) {
                    if (profile.familyMembers.isEmpty()) {
                        Text("尚未登记家庭成员；家庭提醒与代记任务不会出现在这里。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        // A one-pixel divider is drawn before every member except the first, so
                        // dividers only separate rows.
                        profile.familyMembers.forEachIndexed { idx, member ->
                            if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                // take(1) yields at most the first character. An empty name gives
                                // an empty badge instead of throwing.
                                Text(member.name.take(1), color = DoctorPalette.jade, style = MaterialTheme.typography.labelLarge,
                                    modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag)).background(DoctorPalette.jadeSoft).padding(horizontal = 8.dp, vertical = 4.dp))
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(member.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                    // Both counts are shown as stored; for example, alertsEnabled
                                    // 2 and alertsTotal 4 read "提醒 2/4 项".
                                    Text("提醒 ${member.alertsEnabled}/${member.alertsTotal} 项", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
            item {
                // 家庭日常任务：只读展示随访生成的任务
                SectionCard(title = "家庭日常任务", trailing = ComposableSingletonsFamilyScreenKt.fromFollowUpTasksPill) {
                    if (profile.familyTasks.isEmpty()) {
                        Text("随访任务生成后出现在这里；不另建家庭任务。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        profile.familyTasks.forEachIndexed { idx, task ->
                            if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                                StatusPill(if (task.done) "已完成" else "待办", tone = if (task.done) PillTone.Jade else PillTone.Gold)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(task.title, color = if (task.done) DoctorPalette.inkFaint else DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                    // take(10) keeps at most the first ten characters of dueDate
                                    // and shows a shorter string whole. A blank owner is shown as
                                    // "未指定".
                                    Text("${task.dueDate.take(10)} · ${task.owner.ifBlank { "未指定" }} · ${task.source}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                    }
                }
            }
            item {
                SectionCard(title = "专业干预 → 家庭日常", trailing = ComposableSingletonsFamilyScreenKt.unmetNotHandedOverPill) {
                    // The gate states are derived inside handoverChecks from the stage and risk
                    // labels and from whether a handover record is present.
                    handoverChecks(
                        stageValue = profile.stage.label,
                        riskValue = profile.risk.label,
                        nextReview = profile.nextReview,
                        memberCount = profile.familyMembers.size,
                        anyTaskDone = profile.familyTasks.any { it.done },
                        handover = handover,
                    )
                }
            }
            item {
                SectionCard(title = "执行事实与复盘", trailing = ComposableSingletonsFamilyScreenKt.checkInsNotOutcomesPill) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // With a zero total, both the value and the detail switch to placeholders,
                        // so familyNote appears only when at least one family reminder is
                        // registered.
                        FamilyFact("家庭提醒", if (profile.familyTotal > 0) "${profile.familyDone}/${profile.familyTotal} 项" else "未记录",
                            if (profile.familyTotal > 0) profile.familyNote else "尚未登记家庭提醒", Modifier.weight(1f))
                        // nextReview is shown exactly as stored; no date parsing happens here.
                        FamilyFact("下次复盘", profile.nextReview, "按观察窗口，不按固定天数", Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text("执行证据由患者端与设备回流；本页只读，不重复打卡、不合成习惯分。",
                        color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                }
            }
            item(content = ComposableSingletonsFamilyScreenKt.familyBoundaryCard)
            item { Spacer(Modifier.height(4.dp)) }
            item {
                // 动作条：发送家庭提醒 / 调整非医疗任务；学徒只得到只读提示
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        // Apprentices only get the read-only notice. For everyone else, the draft
                        // is cleared before the composer opens, so each opening starts empty even
                        // after a failed send left text behind.
                        PrimaryButton("发送家庭提醒") { if (!canAct) notice = "跟诊学徒只读：家庭提醒与任务调整须由国医大师确认。" else { alertDraft = ""; showAlert = true } }
                    }
                    Box(Modifier.weight(1f)) {
                        // Neither branch opens an editor. Both roles end in the shared notice,
                        // each with a different message.
                        GhostButton("调整非医疗任务") { notice = if (!canAct) "跟诊学徒只读：家庭提醒与任务调整须由国医大师确认。" else "非医疗任务调整须先经阶段门槛复核。" }
                    }
                }
            }
            item {
                // 出口：进入作战室 / 查看三级网络
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Box(Modifier.weight(1f)) {
                        // The cockpit route gets profile.patientId, which equals subjectId because
                        // of the lookup at the top.
                        GhostButton("进入作战室") { onOpenCockpit(profile.patientId) }
                    }
                    Box(Modifier.weight(1f)) {
                        GhostButton("查看三级网络") { onOpenNetwork() }
                    }
                }
            }
            item(content = ComposableSingletonsFamilyScreenKt.handoverDisclaimer)
        }

        // One dialog serves the read-only notices, the stage-gate notice and the post-send
        // confirmation. Dismissing it resets notice to null.
        notice?.let { msg ->
            SecureAlertDialog(
                onDismissRequest = { notice = null },
                title = ComposableSingletonsFamilyScreenKt.noticeTitle,
                text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
                confirmButton = {
                    TextButton(onClick = { notice = null }) { Text("知道了") }
                },
            )
        }

        // The composer is composed alongside the notice dialog. After a failed send, both dialogs
        // are on screen and the draft is kept.
        if (showAlert) {
            // Outside taps and back presses are ignored while a send is in flight. Together with
            // the disabled cancel button, this keeps the composer open until the result has been
            // written back.
            SecureAlertDialog(
                onDismissRequest = { if (!alertSending) showAlert = false }, title = { Text("发送家庭提醒") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("提醒经照护消息通道发到患者端，不产生订单；内容与患者端一致。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        DoctorField("提醒内容", alertDraft, singleLine = false, minLines = 3) { alertDraft = it }
                    }
                },
                confirmButton = {
                    // 发送中置灰，防止同一提醒重复提交
                    TextButton(onClick = {
                        scope.launch {
                            // Set before the suspend call so that the confirm button, the cancel
                            // button and outside dismissal are disabled at once.
                            // sendFamilyReminder sets it back to false when sendCareMessage
                            // returns.
                            alertSending = true
                            // 经照护消息通道发出；成功时关闭提醒并在共用弹窗确认，失败时保留草稿并显示原因
                            sendFamilyReminder(vm, subjectId, encounterId, alertDraftState, alertSendingState, showAlertState, noticeState)
                            // 只记录发出了提醒，不记提醒正文
                            if (!showAlertState.value) vm.recordAudit("发送家庭提醒", subjectId, "rehabLog")
                        }
                    }, enabled = !alertSending) { Text(if (alertSending) "递送中…" else "发送提醒") }
                },
                dismissButton = {
                    TextButton(onClick = { showAlert = false }, enabled = !alertSending) { Text("取消") }
                },
            )
        }
    }
}

// 三档承接层级中的一格，当前机构所在档位以翠色突出
@Composable
private fun TierBox(label: String, sub: String, current: Boolean, modifier: Modifier = Modifier) {
    // The colours depend only on current. The current tier gets jade text and a jade border on
    // paper; the others get soft ink and a line border on the deeper paper.
    val fg = if (current) DoctorPalette.jade else DoctorPalette.inkSoft
    val bg = if (current) DoctorPalette.paper else DoctorPalette.paperDeep
    val border = if (current) DoctorPalette.jade else DoctorPalette.line
    // The border uses the same rounded shape as the clip, so the outline follows the rounded
    // corners.
    Box(modifier.clip(RoundedCornerShape(DoctorShape.tag)).background(bg).border(1.dp, border, RoundedCornerShape(DoctorShape.tag)).padding(horizontal = 10.dp, vertical = 8.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = fg, style = MaterialTheme.typography.labelLarge)
            Text(sub, color = fg, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Stacks a label, a value and a detail line in a rounded tile. The modifier lets callers split a
 * Row's width by weight.
 */
@Composable
private fun FamilyFact(label: String, value: String, detail: String, modifier: Modifier = Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).background(DoctorPalette.paper).padding(10.dp)) {
        Text(label, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(2.dp))
        Text(value, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(2.dp))
        Text(detail, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * When ok is true, the row shows a filled bullet and a jade "✓" pill. pillText and tone are read
 * only when ok is false.
 */
private data class HandoverCheck(val name: String, val ok: Boolean, val detail: String, val pillText: String, val tone: PillTone)

// 按阶段、风险与家庭承接情况推算移交门槛，并逐条展示
@Composable
private fun handoverChecks(stageValue: String, riskValue: String, nextReview: String, memberCount: Int, anyTaskDone: Boolean, handover: OpsHandover?) {
    /**
     * The gate inputs are exact string matches on labels. "调整观察" or "启动执行" count as in review,
     * "维持跟踪" or "阶段完成" count as stable, and any risk label other than "升级" counts as no high risk.
     * familyParsed only records whether a handover record exists.
     */
    val reviewOn = stageValue == "调整观察" || stageValue == "启动执行"
    val stable = stageValue == "维持跟踪" || stageValue == "阶段完成"
    val noHighRisk = riskValue != "升级"
    val familyParsed = handover != null
    /**
     * Example: with stage "调整观察", a risk other than "升级" and a handover present, gate one is ok
     * because it is hard-coded true, gate two is ok, gate three is not ok and shows "未就绪" in gold,
     * and gate four is ok. The same stage with a null handover turns gate two's pill into "核验中"
     * and leaves gate four ok.
     */
    val gates = listOf(
        HandoverCheck(
            "首访转复访观察", true,
            "首访随访 → 复访观察；病程、预算、版本随档案一并迁移",
            "可见", PillTone.Jade,
        ),
        HandoverCheck(
            "2. 复访观察 · 家属自为启动", reviewOn && familyParsed,
            if (reviewOn) "“家属角色”已就绪：家庭承接层级 + 家庭交割条件，经规则核验。档期再叠真实阶段分类，未别出前保守只读（门槛沿用既有阶段集合，未新增阶段）。" else "当前阶段推进中（不伪造闭环）：将由稳态重建交割。",
            if (reviewOn) (if (familyParsed) "已就绪" else "核验中") else "推进中",
            PillTone.Gold,
        ),
        HandoverCheck(
            "第三档 · 家庭承接闭环交割", stable && familyParsed,
            if (stable) "“家长安心反馈”已就绪：严格稳定期 + 复用现有医生岗沟通编排；执行证据由患者端与设备回流，本页只读不重复打卡。" else "家庭承接满足且稳定 30 天后激活；纳不稳定病例“yes”会被软禁。",
            if (stable) (if (familyParsed) "已就绪" else "核验中") else "未就绪",
            if (stable && familyParsed) PillTone.Jade else PillTone.Gold,
        ),
        HandoverCheck(
            "再稳定", (stable || reviewOn) && noHighRisk,
            if ((stable || reviewOn) && noHighRisk) "“稳定性再稳定”已就绪：风险未升高或负担未上升，数据只读不合成习惯分；同时守住首问白名单与向后只读。" else "当前阶段仍参与稳态重建，稳定后接入。",
            if ((stable || reviewOn) && noHighRisk) "已就绪" else "参与中",
            if ((stable || reviewOn) && noHighRisk) PillTone.Jade else PillTone.Gold,
        ),
    )
    Text(
        "习以成性 · 性自为善。三档起转，非阶段机停机：\n" +
        "· 成员 ≥1 或 提醒启用 ≥1 —— 从首访随访转向家庭提醒，家属成为家庭日常随行；\n" +
        "· 复访观察中 +「家属角色」与「家庭交割条件」均就绪 —— 进入专业干预 → 家庭日常；\n" +
        "· 稳定30 天 + 随访任务全部闭环 +「家属角色」与「复发预案」均就绪 —— 宅内交付专业干预 → 家庭日常。\n" +
        "必须医师确认主治（“代你记”不越医）；激活需机构医生账号+患者授权（脱敏可撤回）。条件不符时激活受控软禁，不是强拦，也不会销毁上下文。",
        color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(10.dp))
    /**
     * Rows are drawn in list order, with a divider before each row except the first.
     */
    gates.forEachIndexed { idx, g ->
        if (idx > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
        Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(if (g.ok) "●" else "○", color = if (g.ok) DoctorPalette.jade else DoctorPalette.inkFaint)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(g.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                Text(g.detail, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.width(8.dp))
            // An ok gate always shows "✓" in jade, whatever its tone field holds. For example,
            // gate three's jade tone is only chosen when it is already ok, so it is never seen
            // here.
            StatusPill(if (g.ok) "✓" else g.pillText, tone = if (g.ok) PillTone.Jade else g.tone)
        }
    }
    Spacer(Modifier.height(10.dp))
    Text("各档门槛 →  门槛规则见后续分阶段开放：稳定期由稳态重建接力，家庭日常由专业干预转日子。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
}

/**
 * Matches handover.status exactly. Any other text, including an empty status, maps to Neutral.
 */
fun handoverTone(handover: OpsHandover): PillTone = when (handover.status) {
    "可贴近承接" -> PillTone.Jade
    "可见考核" -> PillTone.Gold
    "可转复访" -> PillTone.Gold
    else -> PillTone.Neutral
}

/**
 * Sends the trimmed draft through vm.sendCareMessage and writes the outcome into the caller's
 * state holders. A null result is treated as success: the composer closes and the shared notice
 * confirms delivery. Any other result becomes the notice text, while the composer and its draft
 * stay as they are.
 */
private suspend fun sendFamilyReminder(
    vm: DoctorViewModel,
    subjectId: String,
    latestEncounterId: String,
    reminderText: MutableState<String>,
    sending: MutableState<Boolean>,
    reminderOpen: MutableState<Boolean>,
    dialog: MutableState<String?>,
) {
    // The call runs on Dispatchers.IO, and the state writes after it run back on the caller's
    // context. trim removes only leading and trailing whitespace, so a blank draft is sent as an
    // empty body.
    val error = withContext(Dispatchers.IO) {
        vm.sendCareMessage(subjectId, latestEncounterId, reminderText.value.trim())
    }
    // Cleared before the branch so the buttons re-enable after both outcomes.
    sending.value = false
    if (error == null) {
        reminderOpen.value = false
        dialog.value = "家庭提醒已发送到患者端。"
    } else {
        dialog.value = error
    }
}
