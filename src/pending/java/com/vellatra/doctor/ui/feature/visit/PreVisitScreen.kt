package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PreVisitScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onStartLive: () -> Unit,
    onOpenPost: () -> Unit,
    onOpenCapture: () -> Unit,
    onOpenAgent: () -> Unit,
    onOpenConsent: () -> Unit,
    onOpenPulse: () -> Unit,
    onOpenState: () -> Unit,
    onOpenPlan: () -> Unit,
    onOpenSafety: () -> Unit,
    onInputModeChange: (String) -> Unit = {},
    onVoiceDraftChange: (String) -> Unit = {},
    onSkipVisit: () -> Unit = {},
    onRemindLater: () -> Unit = {},
    onStopReminder: () -> Unit = {},
    onMessageTemplateSelect: (String) -> Unit = {},
    onPlanChangeRefresh: () -> Unit = {},
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val actor = state.session

    var prerequisiteError by remember { mutableStateOf<String?>(null) }
    var careNotice by remember { mutableStateOf<String?>(null) }
    var careThreads by remember { mutableStateOf<List<RemoteClinicalApi.RemoteCareThread>>(emptyList()) }
    var careUnavailable by remember { mutableStateOf(false) }
    var inputMode by remember { mutableStateOf("") }
    var voiceDraft by remember { mutableStateOf("") }
    var wantToSay by remember { mutableStateOf<String?>(null) }
    var recallClosed by remember { mutableStateOf(false) }
    var careTemplates by remember { mutableStateOf<List<RemoteClinicalApi.RemoteMessageTemplate>>(emptyList()) }
    var planChanges by remember { mutableStateOf<List<RemoteClinicalApi.RemotePlanChange>>(emptyList()) }
    var submitting by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    // Saveable, unlike the state above, so an expanded thread list survives configuration changes.
    // 1 means expanded and 0 means the first three only.
    var selectedSection by rememberSaveable { mutableIntStateOf(0) }

    // Returning here means the LaunchedEffect below is never registered for a missing encounter.
    // The remembered state above is declared first so the slot order does not depend on this
    // branch.
    if (encounter == null) {
        Column(
            Modifier.fillMaxSize().background(DoctorPalette.paper),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            DoctorTopBar("诊前简报", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // A null session is treated as non-apprentice, so the primary button starts the live visit.
    val apprentice = actor?.role == DoctorRole.APPRENTICE
    // Anything not marked "missing" counts as ready. The card turns to the success colour only at
    // exactly four.
    val readyExamCount = encounter.fourExam.count { it.qualityTone != "missing" }

    // Keyed on the patient id, so the loads rerun when the encounter points at a different patient
    // and not on every state change. Only the first thread load is wrapped in runCatching. A
    // failure in the acknowledge, reload, template or plan-change calls is not caught here.
    LaunchedEffect(encounter.patient.id) {
        val result = withContext(Dispatchers.IO) {
            runCatching { vm.loadCareThreads(encounter) }
        }
        // Only FeatureUnavailableException sets the unavailable notice. Any other failure yields
        // an empty list, and the whole care-message section stays hidden.
        careUnavailable = result.exceptionOrNull() is RemoteClinicalApi.FeatureUnavailableException
        careThreads = result.getOrDefault(emptyList())
        // Acknowledge the newest thread, then reload so its state is current
        careThreads.firstOrNull()?.let { thread ->
            withContext(Dispatchers.IO) { vm.acknowledgeCareThread(thread) }
            // Replaces the list loaded above, so the acknowledged thread shows its updated state.
            careThreads = withContext(Dispatchers.IO) { vm.loadCareThreads(encounter) }
        }
        careTemplates = withContext(Dispatchers.IO) { vm.loadMessageTemplates() }
        planChanges = withContext(Dispatchers.IO) { vm.loadPlanChanges(encounter) }
    }

    // Recomputed only when followUps or the patient id change. It keeps the entry with the latest
    // signedAt, or null when the patient has none.
    val followUp = remember(state.followUps, encounter.patient.id) {
        state.followUps.filter { it.patientId == encounter.patient.id }.maxByOrNull { it.signedAt }
    }

    Column(
        Modifier.fillMaxSize().background(DoctorPalette.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // takeLast returns the whole id when it has fewer than six characters.
        DoctorTopBar("诊前简报", onBack = onBack, subtitle = "就诊号尾号 ${encounter.id.takeLast(6)}")

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A blank prompt counts as absent, which hides the whole highlight card below.
            val actionPrompt = followUp?.patientActionPrompt?.takeIf { it.isNotBlank() }
            item {
                if (actionPrompt != null) {
                    SectionCard(
                        Modifier
                            .fillMaxWidth()
                            .background(
                                Brush.linearGradient(
                                    listOf(DoctorPalette.card, DoctorPalette.cyanSoft.copy(alpha = .42f), DoctorPalette.card),
                                ),
                                MaterialTheme.shapes.large,
                            )
                            .border(1.dp, DoctorPalette.cyan.copy(alpha = .22f), MaterialTheme.shapes.large)
                            .padding(14.dp),
                        accent = DoctorPalette.cyan,
                    ) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp), tint = DoctorPalette.inkSoft)
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(
                                    if (followUp?.hasSpecificPatientAction == true) "本次重点事项" else "患者侧关注方向",
                                    fontWeight = FontWeight.Bold,
                                    color = DoctorPalette.ink,
                                )
                                // Without a specific patient action, the card shows a generic
                                // disease hint instead of the prompt text.
                                Text(
                                    if (followUp?.hasSpecificPatientAction == true) {
                                        actionPrompt
                                    } else {
                                        "以下为泛化病种提示。医生还没有下达患者待办，首席 Agent 会在问诊中结合现场情况再细化。"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = DoctorPalette.inkSoft,
                                )
                                // Drops any preview line equal to the prompt so it is not shown
                                // twice.
                                followUp?.patientActionPreviewLines.orEmpty().filter { it != actionPrompt }.forEach { line ->
                                    Text(
                                        line,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DoctorPalette.inkFaint,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            item {
                SectionCard(accent = if (readyExamCount == 4) DoctorPalette.success else DoctorPalette.warning) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.size(54.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                            Text(
                                "$readyExamCount/4",
                                fontWeight = FontWeight.Black,
                                color = if (readyExamCount == 4) DoctorPalette.successText else DoctorPalette.warningText,
                            )
                            Text("四诊", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }

                    TextField(inputMode, { inputMode = it; onInputModeChange(it) }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("语音说 / 手写") })
                    TextField(voiceDraft, { voiceDraft = it; onVoiceDraftChange(it) }, Modifier.fillMaxWidth(), minLines = 2, label = { Text("录音要点") })
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GhostButton("跳过就诊", Modifier.weight(1f), onClick = { onSkipVisit() })
                        GhostButton("到点提醒", Modifier.weight(1f), onClick = { onRemindLater() })
                        // recallClosed lives only in this composition and is never reset here, so
                        // the notice stays until the screen is recreated.
                        GhostButton("停止提醒", Modifier.weight(1f), onClick = { onStopReminder(); recallClosed = true })
                    }
                    if (recallClosed) Text("已停止到点提醒", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)

                    GhostButton(
                        "进入拍照/AI初筛",
                        Modifier.fillMaxWidth(),
                        onClick = onOpenCapture,
                    )
                }
            }

            prerequisiteError?.let { error ->
                item { Text(error, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.warningText) }
            }

            // The heading also shows when loading reported the feature unavailable, so the notice
            // has a section to sit in.
            if (careThreads.isNotEmpty() || careUnavailable) {
                item { Text("诊后消息", fontWeight = FontWeight.Bold, color = DoctorPalette.ink) }
                if (careUnavailable) {
                    item {
                        Text("真实诊后消息暂时不可用，未展示演示数据。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                }
                careNotice?.let { notice ->
                    item { Text(notice, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint) }
                }
                // For example, 5 threads show 3 cards plus a "+ 2 条" button. Pressing it sets
                // selectedSection to 1, which lists all 5 and hides the button.
                items(if (selectedSection == 1) careThreads else careThreads.take(3)) { thread ->
                    SectionCard(accent = DoctorPalette.orange) {
                        Text(thread.patient, fontWeight = FontWeight.SemiBold)
                        Text("${thread.reason} · 处理：${thread.context}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                }
                if (selectedSection != 1 && careThreads.size > 3) {
                    item { GhostButton("+ ${careThreads.size - 3} 条", onClick = { selectedSection = 1 }) }
                }
            }

            // Choosing a template both shows its body below and forwards it to the caller.
            items(careTemplates) { template ->
                GhostButton(template.title, Modifier.fillMaxWidth(), onClick = {
                    wantToSay = template.body
                    onMessageTemplateSelect(template.body)
                })
            }
            wantToSay?.let { text ->
                item { Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft) }
            }

            if (planChanges.isNotEmpty()) {
                item { GhostButton("计划变更 ${planChanges.size} 项", Modifier.fillMaxWidth(), onClick = { onPlanChangeRefresh() }) }
            }

            item { VisitLinkCard("执行计划", "共 ${state.patientPlans.size} 项待执行", Icons.Outlined.EventAvailable, onOpenPlan) }
            item { VisitLinkCard("首席 Agent", "基于同意边界组织上下文与问诊清单", Icons.Outlined.AutoAwesome, onOpenAgent) }
            item { VisitLinkCard("真实世界", "补充就诊前真实世界声明", Icons.Outlined.Lock, onOpenConsent) }
            // With no state vector the card asks for one to be captured instead of showing a
            // score.
            item { VisitLinkCard("状态向量", encounter.stateVector?.let { "${it.tsmScore} 分 · ${it.stageLabel}" } ?: "采集状态向量", Icons.Outlined.Insights, onOpenState) }
            item { VisitLinkCard("参考建议", "仅供临床参考，辅助循证查询", Icons.Outlined.MenuBook, onOpenSafety) }
        }

        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) {
                GhostButton("稍后", onClick = { onBack() })
            }
            Box(Modifier.weight(1.4f)) {
                // The button is disabled while submitting, so repeated taps cannot launch a second
                // submission.
                PrimaryButton(
                    if (submitting) "处理中…" else if (apprentice) "提交大师接诊" else "开始侍诊",
                    enabled = !submitting,
                    onClick = {
                        if (apprentice) {
                            // Apprentices hand the encounter to the master before moving on
                            submitting = true
                            // This runs in the composition's scope and is cancelled if the screen
                            // leaves composition before it finishes.
                            scope.launch {
                                // A null result means success. Any string is shown as the error
                                // and keeps the user on this screen.
                                prerequisiteError = vm.submitToMaster(encounter)
                                submitting = false
                                // The flag is cleared before navigating, so the button is enabled
                                // again on return.
                                if (prerequisiteError == null) onOpenPost()
                            }
                        } else {
                            onStartLive()
                        }
                    },
                )
            }
        }
    }
}
