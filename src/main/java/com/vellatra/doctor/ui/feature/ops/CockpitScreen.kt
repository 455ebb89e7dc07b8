/*
 * Shows the steady-state cockpit for one patient: the model's state flow is collected, the
 * patient's profile is picked from it, and cards show stage, the three layers, the four domains,
 * the five methods, referrals and links. Nearly all of it only reads the profile. Three dialogs
 * can write: copying the stage summary, a referral request and a plan adjustment. The two
 * submitting dialogs hand their own state holders to cockpitScreenReferralSubmit and
 * submitAdjustment, and the shared submitting flag blocks dismissal while a call runs. In offline
 * mode the referral and adjustment buttons are disabled and cached data is shown.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.OpsMiniStat
import com.vellatra.doctor.core.design.OpsTierPill
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.OpsReferral
import com.vellatra.doctor.data.OpsRisk
import com.vellatra.doctor.data.OpsStage
import com.vellatra.doctor.data.OpsTier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 稳态作战室：一位患者的三层、四域、五法与阶段（只读），阶段复盘摘要，转诊申请与方案调整。
 * 转诊经 [cockpitScreenReferralSubmit]，方案调整经 [submitAdjustment]；离线时只显示缓存。
 */
@Composable
fun CockpitScreen(
    model: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit,
    onPreConsult: (String) -> Unit,
    onOpenPatient: (String) -> Unit,
    onOpenNetwork: () -> Unit,
    onSelection: (String) -> Unit,
    onDevices: () -> Unit,
    onPackages: (String) -> Unit,
    onFamily: (String) -> Unit,
    onStateIntake: (String) -> Unit,
    onPlanGate: (String) -> Unit,
    onSteady: (String) -> Unit,
    onFollowup: () -> Unit,
    onInstrument: (String) -> Unit,
) {
    // Every new value of the view model's state recomposes the screen, so the profile below is
    // looked up again each time.
    val state by model.state.collectAsState()
    // A null profile means the subject is not among the loaded ops profiles. The column below
    // shows an empty state for it, and every dialog checks for null again.
    val profile = OpsProjection.profile(state.opsProfiles, subjectId)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 离线时签署、方案调整与转诊须联网，按钮置灰
    val enabled = !state.settings.offlineMode
    // Holds a notice message. A non-null value opens the notice dialog at the end of the screen,
    // and closing that dialog resets it to null. The value is passed into both submit helpers.
    val dialog = remember { mutableStateOf<String?>(null) }
    val referralOpen = remember { mutableStateOf(false) }
    val referralTier = remember { mutableStateOf("") }
    val referralReason = remember { mutableStateOf("") }
    val referralResult = remember { mutableStateOf<String?>(null) }
    // Starts empty on each new composition and is filled only by the launched effect below. Until
    // that load returns, the referral card shows its "no records" line.
    val referrals = remember { mutableStateOf<List<OpsReferral>>(emptyList()) }
    val adjustOpen = remember { mutableStateOf(false) }
    val adjustReason = remember { mutableStateOf("") }
    val adjustResult = remember { mutableStateOf<String?>(null) }
    // These two are delegated vars because only this composable reads or writes them. The
    // MutableState holders above stay undelegated so they can be passed into the submit helpers.
    var summaryOpen by remember { mutableStateOf(false) }
    // One flag shared by the referral and adjustment dialogs. While it is true, neither dialog can
    // be dismissed and neither confirm button can be pressed.
    var submitting by remember { mutableStateOf(false) }

    // Keyed on subjectId, so the audit entry and the referral load run once per subject and not on
    // recomposition. The name is read from the profile at launch time: if profiles have not loaded
    // yet, the entry is logged as "未知患者".
    LaunchedEffect(subjectId) {
        model.recordAudit("查看稳态作战室", profile?.name ?: "未知患者", "subject=$subjectId")
        // 转诊单由服务端回传；本机模式或拉取失败为空列表
        referrals.value = withContext(Dispatchers.IO) { loadSubjectReferrals(model, subjectId) }
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The subtitle shows the patient name and stage label when a profile exists. Otherwise it
        // shows the generic "三层 · 四域 · 五法 · 阶段" caption.
        DoctorTopBar("稳态作战室", profile?.let { "${it.name} · ${it.stage.label}" } ?: "三层 · 四域 · 五法 · 阶段", onBack)
        if (profile == null) {
            EmptyState(
                Icons.Default.Person, "该患者不在当前授权范围",
                "跨机构、未分配或已撤回授权的病例不会展示；请从患者战情重新进入。",
            )
            // Only the Column's lambda is left here. The dialog blocks after the Column still run,
            // which is why each of them tests profile for null again.
            return@Column
        }
        // 就诊级入口使用档案正在服务的就诊；无就诊时这些入口置灰
        val encounterId = profile.encounterId
        // weight(1f) lets the list take the height left under the top bar, so the cards scroll
        // while the bar stays put.
        LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { OpsDataStatus(state.busy, state.error, state.opsCachedAt) }
            // The offline banner is a list item of its own, added only while offline mode is on.
            if (state.settings.offlineMode) item(content = ComposableSingletonsCockpitScreenKt.offlineBanner)
            item {
                HeroBand {
                    Text("稳态重建 · ${profile.conditionText.ifBlank { "未登记病种" }}", color = DoctorPalette.goldOnDark, style = MaterialTheme.typography.labelSmall)
                    Text("${profile.name} · ${profile.metaLine}", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                    Text("${profile.stage.label} · 第 ${profile.day} 天 · ${profile.stage.hint}", color = DoctorPalette.onDark, style = MaterialTheme.typography.labelSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OpsMiniStat(profile.risk.label, "风险", Modifier.weight(1f), tone = riskTone(profile.risk))
                        // Reads as ready domains over all domains. For example, with 4 domains of
                        // which 1 is a gap it shows "3/4" with the Gold tone; with no gaps it uses
                        // Jade.
                        OpsMiniStat("${profile.readyDomainCount}/${profile.domains.size}", "四域已采", Modifier.weight(1f), tone = if (profile.gapDomains.isEmpty()) PillTone.Jade else PillTone.Gold)
                        OpsMiniStat("${profile.adherence}%", "依从", Modifier.weight(1f), tone = PillTone.Info)
                    }
                }
            }
            item {
                SectionCard(title = "阶段", trailing = { StatusPill("v${profile.planVersion}", PillTone.Neutral) }) {
                    // 六个阶段依次排开，已到达的高亮
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Walks OpsStage in declaration order. The current stage is Jade, stages
                        // whose ordinal is below profile.stageIndex are Info, and later ones are
                        // Neutral. The highlighting is therefore only right if stageIndex counts
                        // in the same order as the enum. For example, with stageIndex 2, ordinals
                        // 0 and 1 show as Info.
                        OpsStage.values().forEach { s ->
                            StatusPill(s.label, if (s == profile.stage) PillTone.Jade else if (s.ordinal < profile.stageIndex) PillTone.Info else PillTone.Neutral)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("下次复盘 ${profile.nextReview.ifBlank { "未排期" }}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    // The gate line is hidden when gateReason is blank. The reversal line below
                    // appears only when the profile has a reversal.
                    if (profile.gateReason.isNotBlank()) {
                        Text("门槛：${profile.gateReason}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    profile.reversal?.let { r ->
                        Text("逆转 ${r.label} · ${r.goal} · ${r.window}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Only raises the flag. The summary text is built when the dialog near the end
                    // of the screen is composed.
                    GhostButton("阶段复盘摘要") { summaryOpen = true }
                }
            }
            item {
                SectionCard(title = "三层", trailing = ComposableSingletonsCockpitScreenKt.layerOrderPill) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OpsMiniStat(profile.intel.total, "总神", Modifier.weight(1f), tone = PillTone.Jade)
                        OpsMiniStat(profile.intel.axis, "轴神", Modifier.weight(1f), tone = PillTone.Gold)
                        OpsMiniStat(profile.intel.local, "藏神", Modifier.weight(1f), tone = PillTone.Info)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Takes the overview's intel entries that belong to this patient. A missing
                    // overview gives an empty list through orEmpty, so nothing is printed.
                    state.opsOverview?.intel.orEmpty().filter { it.patientId == profile.patientId }.forEach { intel ->
                        Text("· ${intel.layer} · ${intel.title}：${intel.detail}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            item {
                SectionCard(title = "四域", trailing = { StatusPill("缺 ${profile.gapDomains.size}", if (profile.gapDomains.isEmpty()) PillTone.Jade else PillTone.Gold) }) {
                    // The hint only covers the empty case. The forEach below still runs and draws
                    // nothing for an empty list.
                    if (profile.domains.isEmpty()) {
                        Text("服务端未返回四域数据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    profile.domains.forEach { d ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${d.code} ${d.name} · ${d.plain}", color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                Text("${d.value.ifBlank { "—" }} · ${d.source}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            // Each domain pill is Gold when the domain is a gap and Jade
                            // otherwise, matching the counter in the card header.
                            StatusPill(d.stateLabel, if (d.isGap) PillTone.Gold else PillTone.Jade)
                        }
                    }
                }
            }
            item {
                SectionCard(title = "五法", trailing = { StatusPill("主 ${profile.primaryCount} · 协 ${profile.supportingCount}", PillTone.Neutral) }) {
                    if (profile.methods.isEmpty()) {
                        Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    profile.methods.forEach { m ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(m.name, Modifier.width(40.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.labelMedium)
                            Column(Modifier.weight(1f)) {
                                Text("${m.role} · ${m.action}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                // The bar is drawn from m.ratio, while the done/total count is
                                // printed beside it at the end of the row.
                                ThinProgress(m.ratio)
                            }
                            Spacer(Modifier.width(8.dp))
                            Text("${m.done}/${m.total}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            item {
                SectionCard(title = "承接与转诊", trailing = { OpsTierPill(profile.orgTier) }) {
                    Text("${profile.orgName} · ${profile.packageName.ifBlank { "未配套餐" }}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    // The list is empty both before the load finishes and when the load gave
                    // nothing, so this line cannot tell those cases apart.
                    if (referrals.value.isEmpty()) {
                        Text("暂无转诊记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    referrals.value.forEach { r ->
                        Text("· ${r.fromTier} → ${r.toTier} · ${r.status} · ${r.reason}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(Modifier.weight(1f)) {
                            // Needs both online mode and an encounter id. Before opening, the
                            // target tier is preset to the first OpsTier label that differs from
                            // the org's own tier; first with a predicate throws if no such label
                            // exists. The reason and the old result message are cleared so an
                            // earlier attempt does not carry over.
                            PrimaryButton("发起会诊 / 转诊", enabled = enabled && encounterId != null) {
                                referralTier.value = OpsTier.values().map { it.label }.first { it != profile.orgTier.label }
                                referralReason.value = ""
                                referralResult.value = null
                                referralOpen.value = true
                            }
                        }
                        Box(Modifier.weight(1f)) {
                            // Unlike the referral button, this one needs no encounter, only online
                            // mode. Reason and result are cleared before the dialog opens.
                            GhostButton("调整方案", enabled = enabled) {
                                adjustReason.value = ""
                                adjustResult.value = null
                                adjustOpen.value = true
                            }
                        }
                    }
                }
            }
            item {
                SectionCard(title = "去往") {
                    // Encounter-level links map to null when there is no encounter id, and
                    // CockpitLinks then shows them disabled. Patient-level and global links always
                    // have an action. The 12 entries fill exactly four rows of three.
                    CockpitLinks(
                        listOf(
                            "诊前" to encounterId?.let { { onPreConsult(it) } },
                            "状态采集" to encounterId?.let { { onStateIntake(it) } },
                            "方案门槛" to encounterId?.let { { onPlanGate(it) } },
                            "稳态度量" to encounterId?.let { { onSteady(it) } },
                            "医案仪" to { onInstrument(profile.patientId) },
                            "患者" to { onOpenPatient(profile.patientId) },
                            "家庭日常" to { onFamily(profile.patientId) },
                            "医养选品" to { onSelection(profile.patientId) },
                            "一人一方" to { onPackages(profile.patientId) },
                            "三级网络" to onOpenNetwork,
                            "设备与数据" to onDevices,
                            "随访" to onFollowup,
                        ),
                    )
                }
            }
            item(content = ComposableSingletonsCockpitScreenKt.readOnlyNotice)
        }
    }

    // Any helper that sets dialog.value opens this notice. Both dismissing and the confirm button
    // only clear it.
    dialog.value?.let { msg ->
        SecureAlertDialog(
            onDismissRequest = { dialog.value = null },
            confirmButton = { TextButton(onClick = { dialog.value = null }, content = ComposableSingletonsCockpitScreenKt.gotItLabel) },
            title = ComposableSingletonsCockpitScreenKt.noticeTitle,
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }

    if (summaryOpen && profile != null) {
        // Rebuilt on each recomposition while the dialog is open, so it always matches the current
        // profile.
        val summary = stageSummary(profile)
        SecureAlertDialog(
            onDismissRequest = { summaryOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    SensitiveClipboard.copy(context, "阶段复盘摘要", summary)
                    model.recordAudit("复制阶段复盘摘要", profile.name, "subject=${profile.patientId}")
                    summaryOpen = false
                }, content = ComposableSingletonsCockpitScreenKt.copySummaryLabel)
            },
            dismissButton = { TextButton(onClick = { summaryOpen = false }, content = ComposableSingletonsCockpitScreenKt.closeLabel) },
            title = ComposableSingletonsCockpitScreenKt.stageReviewSummaryTitle,
            text = { Text(summary, style = MaterialTheme.typography.bodySmall) },
        )
    }

    // The confirm button first checks the reason. A blank reason only sets the red hint, shown
    // further down, and nothing is sent. Otherwise submitting is set, the helper runs in the
    // screen's coroutine scope, and submitting is cleared after it returns. Dismissal is blocked
    // in between.
    if (referralOpen.value && profile != null) {
        SecureAlertDialog(
            onDismissRequest = { if (!submitting) referralOpen.value = false },
            confirmButton = {
                TextButton(enabled = !submitting, onClick = {
                    if (referralReason.value.isBlank()) {
                        referralResult.value = "请填写转诊原因"
                    } else {
                        submitting = true
                        scope.launch {
                            // The helper receives the profile, the chosen tier, the reason and the
                            // dialog, referral-list and result states it may update. The screen
                            // itself does not reload referrals after the call.
                            cockpitScreenReferralSubmit(model, profile, referralTier, referralReason, referralOpen, dialog, referrals, referralResult)
                            submitting = false
                        }
                    }
                }, content = ComposableSingletonsCockpitScreenKt.referralSubmitLabel)
            },
            dismissButton = { TextButton(onClick = { referralOpen.value = false }, enabled = !submitting, content = ComposableSingletonsCockpitScreenKt.referralCancelLabel) },
            title = ComposableSingletonsCockpitScreenKt.referralTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("自 ${profile.orgTier.label} 转至：", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    // The chip list leaves out the org's own tier. If the preset tier is not in
                    // the list, indexOf gives -1. Tapping a chip stores that chip's label by
                    // index.
                    val tiers = OpsTier.values().map { it.label }.filter { it != profile.orgTier.label }
                    OpsFilterChips(tiers, tiers.indexOf(referralTier.value)) { referralTier.value = tiers[it] }
                    OutlinedTextField(referralReason.value, { referralReason.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsCockpitScreenKt.referralReasonLabel, minLines = 2)
                    referralResult.value?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
                }
            },
        )
    }

    if (adjustOpen.value && profile != null) {
        SecureAlertDialog(
            onDismissRequest = { if (!submitting) adjustOpen.value = false },
            confirmButton = {
                TextButton(enabled = !submitting, onClick = {
                    if (adjustReason.value.isBlank()) {
                        adjustResult.value = "请填写调整原因"
                    } else {
                        submitting = true
                        scope.launch {
                            // A profile without a plan id is passed an empty string. As with
                            // referrals, submitting stays set until the helper returns.
                            submitAdjustment(profile, model, profile.planId.orEmpty(), adjustReason, adjustOpen, dialog, adjustResult)
                            submitting = false
                        }
                    }
                }, content = ComposableSingletonsCockpitScreenKt.adjustSubmitLabel)
            },
            dismissButton = { TextButton(onClick = { adjustOpen.value = false }, enabled = !submitting, content = ComposableSingletonsCockpitScreenKt.adjustCancelLabel) },
            title = ComposableSingletonsCockpitScreenKt.adjustPlanTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The target version is always the current one plus one. For example, plan v3
                    // is shown as "v3 → 调整方案 v4".
                    Text("当前方案 v${profile.planVersion} → 调整方案 v${profile.planVersion + 1}；提交后待阶段门槛复核。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    OutlinedTextField(adjustReason.value, { adjustReason.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsCockpitScreenKt.adjustReasonLabel, minLines = 2)
                    adjustResult.value?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
                }
            },
        )
    }
}

/** 入口片：无就诊时（动作为 null）置灰。 */
@Composable
private fun CockpitLinks(links: List<Pair<String, (() -> Unit)?>>) {
    // Splits the links into rows of three, in list order.
    links.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, action) ->
                Box(Modifier.weight(1f).clip(RoundedCornerShape(12.dp))) {
                    // A null action disables the button. The safe call on invoke keeps the click
                    // handler from running a null action.
                    GhostButton(label, enabled = action != null) { action?.invoke() }
                }
            }
            // Pads the last row with empty weighted spacers so its buttons keep a third of the
            // width each. For example, 7 links leave a last row of 1 button plus 2 spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * The when is used as a value over an enum, so it must cover every OpsRisk. A new risk value will
 * not compile until it is given a tone here.
 */
private fun riskTone(risk: OpsRisk): PillTone = when (risk) {
    OpsRisk.STABLE -> PillTone.Jade
    OpsRisk.WATCH -> PillTone.Gold
    OpsRisk.ESCALATE -> PillTone.Risk
}

/** 阶段复盘摘要：只取档案已有字段，不合成总分。 */
private fun stageSummary(p: OpsProfile): String = buildString {
    // Each line takes only fields the profile already has. A blank conditionText leaves that part
    // of the first line empty.
    appendLine("${p.name} · ${p.metaLine} · ${p.conditionText}")
    appendLine("阶段：${p.stage.label}（第 ${p.day} 天）· 风险 ${p.risk.label} · 方案 v${p.planVersion}")
    appendLine("三层：总神 ${p.intel.total} · 轴神 ${p.intel.axis} · 藏神 ${p.intel.local}")
    appendLine("四域缺口：${p.gapDomains.joinToString("、") { it.name }.ifBlank { "无" }}")
    appendLine("五法：${p.methods.joinToString("；") { "${it.name} ${it.role} ${it.done}/${it.total}" }.ifBlank { "未建立" }}")
    appendLine("依从 ${p.adherence}% · 家庭提醒 ${p.familyDone}/${p.familyTotal}")
    // append rather than appendLine, so the copied text has no trailing newline.
    append("下次复盘：${p.nextReview.ifBlank { "未排期" }}")
}
