package com.vellatra.doctor.ui.feature.hints

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsDomain
import com.vellatra.doctor.data.OpsProjection

import java.time.LocalDate

import kotlinx.coroutines.launch
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// 低干扰提示：提示只从已采集事实生成，不推断未采集内容；
// 风险提醒 / 患者提问可一键转待办，证据缺口可一键发起补采。
@Composable
fun HintsScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit
) {
    val state by model.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    // 转待办对话框的状态：提示内容、任务类型、截止日期。
    var noticeDraft by remember { mutableStateOf<String?>(null) }
    // These defaults are overwritten each time a 转待办 link is tapped, so they only matter before
    // the first tap.
    var noticeKind by remember { mutableStateOf("风险提醒") }
    var noticeDue by remember { mutableStateOf("") }
    var sendError by remember { mutableStateOf<String?>(null) }
    // sending is shared by both dialogs. Only one is expected to be open at a time, and each one
    // blocks dismissal while it is true.
    var showSupplementDialog by remember { mutableStateOf(false) }
    var dispatchBanner by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Return before any profile or gap lookup when the encounter id no longer matches, so neither
    // dialog can open for a missing encounter.
    if (encounter == null) {
        Column(
            modifier = Modifier.fillMaxSize().background(DoctorPalette.paper),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DoctorTopBar("低干扰提示", onBack = onBack)
            Text(
                "就诊记录不存在。",
                color = DoctorPalette.inkFaint,
                modifier = Modifier.padding(20.dp)
            )
        }
        return
    }

    // The profile may be null when the server sent no four-domain data. Gaps then become an empty
    // list, so later branches must check profile == null first, or "not recorded" would read as
    // "no gaps".
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    val gaps = profile?.gapDomains.orEmpty()
    // This split is on qualityTone alone: every fourExam entry lands in exactly one of the two
    // lists, so filledExam.size + missingExam.size == fourExam.size.
    val filledExam = encounter.fourExam.filter { it.qualityTone != "missing" }
    val missingExam = encounter.fourExam.filter { it.qualityTone == "missing" }

    Column(
        modifier = Modifier.fillMaxSize().background(DoctorPalette.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DoctorTopBar(
            "低干扰提示",
            subtitle = "${encounter.patient.name} · 只在需要时出现",
            onBack = onBack,
            trailing = { StatusPill("提示", tone = PillTone.Info) }
        )

        // weight(1f) gives the scrolling column all remaining height, which keeps the bottom
        // button row pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2
                        )
                    }
                }
            }

            SectionCard(title = "提示概览") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The tile goes Neutral only when the list is empty, so a count of 0 never
                    // shows a warning tone.
                    StatTile(
                        value = "${encounter.risks.size}",
                        label = "风险",
                        tone = if (encounter.risks.isEmpty()) PillTone.Neutral else PillTone.Risk,
                        modifier = Modifier.weight(1f)
                    )
                    StatTile(
                        value = "${encounter.patientQuestions.size}",
                        label = "患者问题",
                        tone = PillTone.Info,
                        modifier = Modifier.weight(1f)
                    )
                    // gaps is empty both when there is no profile and when there are truly no
                    // gaps, so this tile cannot tell the two apart. The gap card below can.
                    StatTile(
                        value = "${gaps.size}",
                        label = "证据缺口",
                        tone = if (gaps.isEmpty()) PillTone.Neutral else PillTone.Gold,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "提示只从已采集事实派生，不推断未采集的内容。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            SectionCard(
                title = "风险提醒",
                trailing = {
                    StatusPill(
                        "${encounter.risks.size} 项",
                        tone = if (encounter.risks.isEmpty()) PillTone.Neutral else PillTone.Risk
                    )
                }
            ) {
                if (encounter.risks.isEmpty()) {
                    Text(
                        "本次未记录风险；未记录不等于无风险，请结合四诊与检查判断。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    encounter.risks.forEach { risk ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Any level text containing "高" is shown as Risk. Every other level,
                            // including unrecognised ones, is shown as Gold.
                            StatusPill(
                                risk.level,
                                tone = if (risk.level.contains("高")) PillTone.Risk else PillTone.Gold
                            )
                            Spacer(Modifier.size(6.dp))
                            Text(
                                risk.text,
                                modifier = Modifier.weight(1f),
                                color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // 转待办：打开派发对话框，截止日期默认七天后。
                            Spacer(Modifier.size(6.dp))
                            Text(
                                "转待办",
                                modifier = Modifier.clickable {
                                    // Risk items default to a seven-day deadline.
                                    // LocalDate.toString gives ISO yyyy-MM-dd, matching the
                                    // field's placeholder. sendError is cleared so an error from
                                    // an earlier dialog does not reappear.
                                    noticeDraft = risk.text
                                    noticeKind = "风险提醒"
                                    noticeDue = LocalDate.now().plusDays(7).toString()
                                    sendError = null
                                },
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            SectionCard(
                title = "患者想问",
                trailing = { StatusPill("${encounter.patientQuestions.size} 条", tone = PillTone.Info) }
            ) {
                if (encounter.patientQuestions.isEmpty()) {
                    Text(
                        "患者端本次未提交问题。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // idx is zero-based, so idx + 1 numbers questions from 1.
                    encounter.patientQuestions.forEachIndexed { idx, question ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                "${idx + 1}.",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.size(18.dp)
                            )
                            Text(
                                question,
                                modifier = Modifier.weight(1f),
                                color = DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // 转待办：以答复患者为任务内容，截止日期默认三天后。
                            Spacer(Modifier.size(6.dp))
                            Text(
                                "转待办",
                                modifier = Modifier.clickable {
                                    // Patient questions are prefixed as a reply task and get a
                                    // shorter three-day deadline than risks.
                                    noticeDraft = "答复患者：$question"
                                    noticeKind = "患者问题"
                                    noticeDue = LocalDate.now().plusDays(3).toString()
                                    sendError = null
                                },
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            // Three states: no profile shows Neutral "未记录", an empty gap list shows Jade, and any
            // gaps show Gold with the count.
            SectionCard(
                title = "证据缺口",
                trailing = {
                    StatusPill(
                        if (profile == null) "未记录" else "${gaps.size} 项",
                        tone = if (profile == null) PillTone.Neutral
                        else if (gaps.isEmpty()) PillTone.Jade else PillTone.Gold
                    )
                }
            ) {
                when {
                    profile == null -> Text(
                        "服务端未返回四域数据；无法判断缺口，不按“无缺口”展示。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                    gaps.isEmpty() -> Text(
                        "已记录的四域数据未见缺口。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                    else -> {
                        // A blank value falls back to the domain's plain text, so each line still
                        // shows something after the colon.
                        gaps.forEach { g ->
                            Text(
                                "· ${g.name}：${g.value.ifBlank { g.plain }}",
                                color = DoctorPalette.risk,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(vertical = 2.dp)
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // The supplement button exists only in this branch, so the supplement
                        // dialog always opens with at least one gap.
                        GhostButton("按缺口发起补采（${gaps.size} 项）") { showSupplementDialog = true }
                    }
                }
                // Missing four-exam items are listed whatever the profile state, because they come
                // from the encounter rather than the server profile.
                if (missingExam.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "四诊未采集：" + missingExam.joinToString("、") { it.kind },
                        color = DoctorPalette.risk,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Spacer(Modifier.height(4.dp))
                // For example, 3 filled entries out of 4 renders "已采 3/4 项".
                Text(
                    "已采 ${filledExam.size}/${encounter.fourExam.size} 项；缺口不推断为正常。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // The banner outlives the dialog that set it. Its tone is Jade only while sendError is
            // null, and sendError is shared by both dialogs.
            dispatchBanner?.let { msg ->
                InfoBanner(
                    msg,
                    tone = if (sendError == null) PillTone.Jade else PillTone.Gold
                )
            }

            Text(
                "提示由本机根据已记录信息整理，未接入实时推理服务；不作为诊断或用药建议。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(modifier = Modifier.weight(1f)) {
                GhostButton("返回", onClick = onBack)
            }
            // The wider weight makes the primary action larger than the back button.
            Box(modifier = Modifier.weight(1.3f)) {
                PrimaryButton("前往诊后签署", onClick = onOpenPost)
            }
        }
    }

    // 转待办派发对话框。
    noticeDraft?.let { draft ->
        SecureAlertDialog(
            onDismissRequest = { if (!sending) noticeDraft = null },
            title = { Text("转待办派发") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "任务会立即派发到患者端「今日任务」，可在任务规划中调整或撤回。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Edits write straight back into noticeDraft. That same value keeps the dialog
                    // open, and it is what gets sent.
                    DoctorField(
                        label = "提示内容",
                        value = draft,
                        onValueChange = { noticeDraft = it },
                        singleLine = false,
                        minLines = 2
                    )
                    DoctorField(
                        label = "截止日期",
                        value = noticeDue,
                        onValueChange = { noticeDue = it },
                        placeholder = "YYYY-MM-DD"
                    )
                    sendError?.let {
                        Text(
                            it,
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sending = true
                        sendError = null
                        val text = noticeDraft.orEmpty()
                        scope.launch {
                            // sending is set true before launch, which disables both buttons and
                            // outside dismissal until dispatchNotice calls onSending(false). The
                            // text was read before launch; kind and due are read when the
                            // coroutine starts.
                            dispatchNotice(
                                text, model, encounterId, noticeKind, noticeDue,
                                onSending = { sending = it },
                                onBanner = { dispatchBanner = it },
                                onClose = { noticeDraft = null },
                                onError = { sendError = it }
                            )
                        }
                    },
                    enabled = !sending
                ) {
                    Text(if (sending) "派发中…" else "派发任务")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { noticeDraft = null },
                    enabled = !sending
                ) {
                    Text("取消")
                }
            }
        )
    }

    // 证据缺口一键发起补采：把缺口逐条登记为补采请求发给患者端。
    if (showSupplementDialog) {
        SecureAlertDialog(
            onDismissRequest = { if (!sending) showSupplementDialog = false },
            title = { Text("按证据缺口发起补采") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "补采单会发给患者端；回传前相关结论保持「待补证」。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // These are the same gaps captured at composition, one supplement request per
                    // listed name.
                    gaps.forEach { g ->
                        Text(
                            "· ${g.name}",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    sendError?.let {
                        Text(
                            it,
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        sending = true
                        sendError = null
                        scope.launch {
                            dispatchSupplement(
                                gaps, model, encounterId,
                                onSending = { sending = it },
                                onBanner = { dispatchBanner = it },
                                onClose = { showSupplementDialog = false },
                                onError = { sendError = it }
                            )
                        }
                    },
                    enabled = !sending
                ) {
                    Text(if (sending) "发送中…" else "发送补采单")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showSupplementDialog = false },
                    enabled = !sending
                ) {
                    Text("取消")
                }
            }
        )
    }
}

// 把单条提示作为任务派发到患者端，成功后关闭对话框并显示结果。
private suspend fun dispatchNotice(
    draft: String,
    model: DoctorViewModel,
    encounterId: String,
    kind: String,
    due: String,
    onSending: (Boolean) -> Unit,
    onBanner: (String?) -> Unit,
    onClose: () -> Unit,
    onError: (String?) -> Unit
) {
    // Re-read the encounter from the model's current state at send time rather than using the
    // composable's snapshot.
    val encounter = model.state.value.encounters.firstOrNull { it.id == encounterId }
    val payload = buildJsonObject {
        // One turn per call. The same patientId goes in both the top-level patientIds array and
        // the turn itself.
        putJsonArray("patientIds") { add(encounter?.patientId.orEmpty()) }
        putJsonArray("turns") {
            add(buildJsonObject {
                put("patientId", encounter?.patientId.orEmpty())
                put("kind", kind)
                put("text", draft)
                put("due", due)
                put("required", true)
                put("patientVisible", true)
            })
        }
    }

    // Clear sending before checking the result, so the buttons re-enable on both failure and
    // success.
    val result = model.deliverTurnListToPatients(payload)
    onSending(false)
    // On failure the dialog stays open with the message, so the user can retry or cancel without
    // re-entering the draft.
    result.exceptionOrNull()?.let {
        onError(it.message ?: "派发失败")
        return
    }
    // Clear sendError before setting the banner, because the banner picks its tone from sendError.
    // A stale error would turn a success banner Gold.
    onClose()
    onError(null)
    onBanner("已派发到患者端「今日任务」，可在任务规划中调整或撤回。")
}

// 证据缺口补采：逐域登记补采请求，完成后关闭对话框并提示发送结果。
private suspend fun dispatchSupplement(
    gaps: List<OpsDomain>,
    model: DoctorViewModel,
    encounterId: String,
    onSending: (Boolean) -> Unit,
    onBanner: (String?) -> Unit,
    onClose: () -> Unit,
    onError: (String?) -> Unit
) {
    // This issues one inspection upload request per gap, in gap order. domain carries the gap id
    // and reason carries its display name.
    val encounter = model.state.value.encounters.firstOrNull { it.id == encounterId }
    gaps.forEach { g ->
        model.requestInspectionUpload(
            buildJsonObject {
                put("patientId", encounter?.patientId.orEmpty())
                put("encounterId", encounterId)
                put("domain", g.id)
                put("reason", g.name)
                put("note", "证据缺口：${g.name}（待补证）")
            }
        )
    }
    // Same close order as dispatchNotice: stop sending, close, clear the error, then show the
    // banner. The banner count is gaps.size.
    onSending(false)
    onClose()
    onError(null)
    onBanner("已按证据缺口向患者端发送 ${gaps.size} 条补采请求；回传前相关结论保持「待补证」。")
}
