/*
 * Builds the doctor's pre-visit briefing for one encounter. It looks the encounter up in the view
 * model's DoctorState and loads care threads, message templates and plan changes in one effect
 * keyed on the patient id. The result is a scrolling list of cards: the patient action prompt, the
 * four-exam summary, a three-step decision section, care messages, recent device trends, templates
 * and navigation links, with a fixed bottom bar below. Screen state lives in MutableState holders.
 * Several of them are passed whole into the helper composables and submit functions, which write
 * results back into the same state the screen reads.
 */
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
import com.vellatra.doctor.core.design.SectionCard
import androidx.compose.foundation.clickable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.FollowUp
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.lazy.LazyItemScope
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.data.TcmSynonyms
import java.util.Locale
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.data.CaptureSession
import com.vellatra.doctor.data.EncounterStatus

/**
 * Navigation is left entirely to the caller through the callbacks, and most of the optional ones
 * default to doing nothing. Every piece of local state here uses plain remember except
 * threadsExpanded, so input mode, drafts, errors and loaded lists are lost when the composable is
 * recreated, and the effect below reloads them.
 */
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
    onShared: (String) -> Unit = {},
    onExamEditor: (String) -> Unit = {},
    onTrends: () -> Unit = {},
    onPoints: () -> Unit = {},
    onEvidence: () -> Unit = {},
    onFamousCases: (String) -> Unit = {},
    onCare: () -> Unit = {},
) {
    // The State object is kept alongside the delegated value because trendSection and
    // onSubmitClick take State<DoctorState> and read .value only when they run. The submit path
    // therefore sees the capture session as it is at click time, not as it was when this
    // composition ran.
    val doctorState = vm.state.collectAsState()
    val state by doctorState
    // Null when no encounter in the current state has this id; the screen then shows only the
    // not-found column.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val actor = state.session

    // Several values are kept both as a MutableState holder and as a delegated var. The holder is
    // handed to helpers such as onSubmitClick and careThreadSection so they can write into it, and
    // the var reads and writes that same state inside this function.
    val prerequisiteErrorState = remember { mutableStateOf<String?>(null) }
    var prerequisiteError by prerequisiteErrorState
    var careNotice by remember { mutableStateOf<String?>(null) }
    val careThreadsState = remember { mutableStateOf<List<RemoteClinicalApi.RemoteCareThread>>(emptyList()) }
    var careThreads by careThreadsState
    val careUnavailableState = remember { mutableStateOf(false) }
    var careUnavailable by careUnavailableState
    // Local mirrors of the two text fields; every edit updates the mirror and is also forwarded to
    // onInputModeChange or onVoiceDraftChange.
    var inputMode by remember { mutableStateOf("") }
    var voiceDraft by remember { mutableStateOf("") }
    var wantToSay by remember { mutableStateOf<String?>(null) }
    var recallClosed by remember { mutableStateOf(false) }
    val careTemplatesState = remember { mutableStateOf<List<RemoteClinicalApi.RemoteMessageTemplate>>(emptyList()) }
    var careTemplates by careTemplatesState
    // These holders belong to the care composer inside careThreadSection, which reads and writes
    // them directly.
    val careDraft = remember { mutableStateOf("") }
    val careTemplateId = remember { mutableStateOf("") }
    val careSending = remember { mutableStateOf(false) }
    val careResult = remember { mutableStateOf<String?>(null) }
    val supplementMsg = remember { mutableStateOf<String?>(null) }
    var planChanges by remember { mutableStateOf<List<RemoteClinicalApi.RemotePlanChange>>(emptyList()) }
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState

    // This scope is shared by the apprentice submit, onSubmitClick, the supplement request and the
    // care send button, so their coroutines are cancelled when this screen leaves composition.
    val scope = rememberCoroutineScope()
    // Used as a flag: 0 shows at most three threads and 1 shows all of them. Both "查看全部会话" and the
    // "+ N 条" button set it to 1, and nothing here sets it back to 0. It survives recreation
    // because it uses rememberSaveable.
    var threadsExpanded by rememberSaveable { mutableIntStateOf(0) }

    // All remember calls above run before this return on every composition, whichever branch is
    // taken. If the encounter shows up in a later state, the full layout and the loading effect
    // start at that point.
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

    // True only when a session exists and its role is APPRENTICE; a null session takes the
    // non-apprentice path.
    val apprentice = actor?.role == DoctorRole.APPRENTICE
    // Every entry whose tone is not "missing" counts, so "warn" entries count as ready. For
    // example, tones ok, warn, missing and ok give 3 and display "3/4" with the warning accent.
    val readyExamCount = encounter.fourExam.count { it.qualityTone != "missing" }

    // Keyed on the patient id, so the effect restarts when the encounter points at another patient
    // and is cancelled when the screen leaves composition. Only the first thread fetch is wrapped
    // in runCatching. A throw from any later call ends the effect, and the loads after it do not
    // run.
    LaunchedEffect(encounter.patient.id) {
        val result = withContext(Dispatchers.IO) {
            runCatching { fetchCareThreads(vm, encounter) }
        }
        // The unavailable notice appears only for FeatureUnavailableException. Any other failure
        // also leaves an empty list, but without the notice.
        careUnavailable = result.exceptionOrNull() is RemoteClinicalApi.FeatureUnavailableException
        // With an empty list, the mark-read call and the reload are skipped and the effect goes
        // straight on to the templates.
        careThreads = result.getOrDefault(emptyList())
        // Acknowledge the newest thread, then reload so its state is current
        careThreads.firstOrNull()?.let { thread ->
            withContext(Dispatchers.IO) { markThreadRead(vm, thread) }
            careThreads = withContext(Dispatchers.IO) { fetchCareThreads(vm, encounter) }
        }
        // Templates and plan changes load one after the other, each on the IO dispatcher. Each
        // result is assigned back on the effect's own context, which recomposes the list.
        careTemplates = withContext(Dispatchers.IO) { fetchMessageTemplates(vm) }
        planChanges = withContext(Dispatchers.IO) { fetchPlanChanges(vm, encounter) }
    }

    // This is the newest follow-up for this patient by signedAt, or null when there is none. It is
    // recomputed only when the followUps list or the patient id changes.
    val followUp = remember(state.followUps, encounter.patient.id) {
        state.followUps.filter { it.patientId == encounter.patient.id }.maxByOrNull { it.signedAt }
    }

    Column(
        Modifier.fillMaxSize().background(DoctorPalette.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The subtitle shows the last six characters of the id; shorter ids appear whole.
        DoctorTopBar("诊前简报", onBack = onBack, subtitle = "就诊号尾号 ${encounter.id.takeLast(6)}")

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Null when there is no follow-up or when its prompt is blank. The first list item is
            // still emitted in that case but draws nothing.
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
                                // The heading and body depend on whether any task is still open.
                                // When every task is done, the prompt falls back to the syndrome,
                                // which makes the card visible, but the generic text is shown
                                // instead of the syndrome.
                                Text(
                                    if (followUp?.hasSpecificPatientAction == true) "本次重点事项" else "患者侧关注方向",
                                    fontWeight = FontWeight.Bold,
                                    color = DoctorPalette.ink,
                                )
                                Text(
                                    if (followUp?.hasSpecificPatientAction == true) {
                                        // Worked example: tasks A (done), B and C give prompt B,
                                        // the heading "本次重点事项", and preview lines B and C. The
                                        // filter below drops B, leaving only C under the prompt.
                                        actionPrompt
                                    } else {
                                        "以下为泛化病种提示。医生还没有下达患者待办，首席 Agent 会在问诊中结合现场情况再细化。"
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = DoctorPalette.inkSoft,
                                )
                                // The filter compares text, so any other open task whose title
                                // equals the prompt is hidden along with it.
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
                // The accent turns to success only when exactly four exam entries are ready.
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
                        // Besides calling the callback, this sets a local flag that shows the
                        // "已停止到点提醒" confirmation. The flag stays on until the screen is recreated.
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

            // The decision section's missing-materials action sends a patient id, which the
            // wrapper lambda drops so that it simply opens capture.
            item {
                PreDecisionSection(
                    encounter,
                    onReviewRisk = onOpenSafety,
                    onFillEvidence = onOpenCapture,
                    onViewEvidence = onOpenState,
                    onMissing = { onOpenCapture() },
                    onFiveLaw = onOpenPlan,
                    scope = scope,
                    model = vm,
                    supplementMsg = supplementMsg,
                )
            }
            item {
                // The section gets the state holders themselves, so the care composer can update
                // threads, draft, template id, sending flag and result in place. Its "view all"
                // link expands the thread list below.
                careThreadSection(careThreadsState, encounter, { threadsExpanded = 1 }, scope, vm, careUnavailableState,
                    careTemplatesState, careDraft, careTemplateId, careSending, careResult)
            }
            item { trendSection(encounter, doctorState, onOpenState) }

            // This shows the message written by the apprentice submit or by onSubmitClick; it
            // clears once a later submit writes null.
            prerequisiteError?.let { error ->
                item { Text(error, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.warningText) }
            }

            // The heading appears when threads loaded or when the service reported itself
            // unavailable; an empty but working service shows nothing here.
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
                // threadsExpanded to 1, which lists all 5 and hides the button.
                items(if (threadsExpanded == 1) careThreads else careThreads.take(3)) { thread ->
                    SectionCard(accent = DoctorPalette.orange) {
                        Text(encounter.patient.name, fontWeight = FontWeight.SemiBold)
                        Text("${thread.messages.lastOrNull()?.body.orEmpty()} · 处理：未读 ${thread.unreadCount}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The button appears only while collapsed and with more than three threads, and
                // its count is the number of hidden threads.
                if (threadsExpanded != 1 && careThreads.size > 3) {
                    item { GhostButton("+ ${careThreads.size - 3} 条", onClick = { threadsExpanded = 1 }) }
                }
            }

            // Each template becomes a full-width button. Tapping one shows its body below the list
            // entries through wantToSay and passes the body to onMessageTemplateSelect.
            items(careTemplates) { template ->
                GhostButton(template.title, Modifier.fillMaxWidth(), onClick = {
                    wantToSay = template.body
                    onMessageTemplateSelect(template.body)
                })
            }
            wantToSay?.let { text ->
                item { Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft) }
            }

            // This only reports how many plan changes loaded; the button hands refreshing to
            // onPlanChangeRefresh.
            if (planChanges.isNotEmpty()) {
                item { GhostButton("计划变更 ${planChanges.size} 项", Modifier.fillMaxWidth(), onClick = { onPlanChangeRefresh() }) }
            }

            // The count is the size of state.patientPlans as held in DoctorState.
            item { VisitLinkCard("执行计划", "共 ${state.patientPlans.size} 项待执行", Icons.Outlined.EventAvailable, onOpenPlan) }
            item { VisitLinkCard("首席 Agent", "基于同意边界组织上下文与问诊清单", Icons.Outlined.AutoAwesome, onOpenAgent) }
            item { VisitLinkCard("真实世界", "补充就诊前真实世界声明", Icons.Outlined.Lock, onOpenConsent) }
            // This uses the patient's projected stage when it is present and not blank; otherwise
            // it shows the prompt to collect the state vector.
            item { VisitLinkCard("状态向量", state.instrumentProjections[encounter.patient.id]?.stage?.takeIf { it.isNotBlank() } ?: "采集状态向量", Icons.Outlined.Insights, onOpenState) }
            item { VisitLinkCard("参考建议", "仅供临床参考，辅助循证查询", Icons.Outlined.MenuBook, onOpenSafety) }
            item { GhostButton("四诊证据采集", Modifier.fillMaxWidth(), onClick = onEvidence) }
            // The three helpers below pass different keys: the exam editor gets the encounter id,
            // shared data gets the patient id, and the case library gets the chief complaint
            // mapped through TcmSynonyms.fromComplaint.
            item { GhostButton("四诊与 HDEB 录入", Modifier.fillMaxWidth(), onClick = { openEncounter(onExamEditor, encounter) }) }
            item { GhostButton("历史趋势与检查报告", Modifier.fillMaxWidth(), onClick = onTrends) }
            item { GhostButton("诊疗要点", Modifier.fillMaxWidth(), onClick = onPoints) }
            item { GhostButton("共享健康资料", Modifier.fillMaxWidth(), onClick = { openPatient(onShared, encounter) }) }
            item { GhostButton("医案库", Modifier.fillMaxWidth(), onClick = { openComplaint(onFamousCases, encounter) }) }
            item { GhostButton("照护消息", Modifier.fillMaxWidth(), onClick = onCare) }
        }

        // The bar sits outside the LazyColumn, which takes weight 1f. The bar therefore stays
        // fixed under the list instead of scrolling away.
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f)) {
                GhostButton("稍后", onClick = { onBack() })
            }
            Box(Modifier.weight(1.4f)) {
                // Label precedence puts the in-progress text first, then the role. While
                // submitting is true the button is disabled, which blocks double taps on the
                // apprentice path.
                PrimaryButton(
                    if (submitting) "处理中…" else if (apprentice) "提交大师接诊" else "开始侍诊",
                    enabled = !submitting,
                    onClick = {
                        if (apprentice) {
                            // Apprentices hand the encounter to the master before moving on
                            submitting = true
                            // The flag is set before launch, so the button is disabled right away.
                            // A null result from vm.submitCapture means success and moves on to
                            // onOpenPost. A non-null string is shown as the prerequisite error,
                            // and the screen stays put.
                            scope.launch {
                                prerequisiteError = withContext(Dispatchers.IO) { vm.submitCapture(encounter.id) }
                                submitting = false
                                if (prerequisiteError == null) onOpenPost()
                            }
                        } else {
                            // Called with submit false, so onSubmitClick skips its capture checks
                            // and branches on encounter status. A completed encounter opens the
                            // post-visit view; any other status starts the encounter and passes
                            // onStartLive as the follow-up action.
                            onSubmitClick(false, encounter, scope, onOpenPost, prerequisiteErrorState, doctorState, submittingState, vm, onStartLive)
                        }
                    },
                )
            }
        }
    }
}

/** 诊前入口卡：标题、说明与图标，整卡可点。 */
@Composable
private fun VisitLinkCard(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    // The clickable modifier sits on the card itself, so a tap anywhere in the row, including the
    // ">" glyph, triggers onClick.
    SectionCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(icon, null, Modifier.size(18.dp), tint = DoctorPalette.jade)
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, color = DoctorPalette.ink)
                Text(subtitle, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
            Text(">", color = DoctorPalette.inkFaint)
        }
    }
}

/**
 * This reads the current value at call time; inside a composable, that read makes the caller
 * recompose when DoctorState changes.
 */
private fun currentDoctorState(state: State<DoctorState>): DoctorState = state.value

/** 患者侧待办提示：医生已下达且未完成的随访任务，其次为本次辨证。 */
private val FollowUp.patientActionPrompt: String get() = tasks.firstOrNull { !it.done }?.title ?: syndrome
/**
 * True when at least one task is not done; with no tasks, or all tasks done, it is false.
 */
private val FollowUp.hasSpecificPatientAction: Boolean get() = tasks.any { !it.done }
/**
 * These are the titles of all open tasks in their stored order, and an empty list when none are
 * open.
 */
private val FollowUp.patientActionPreviewLines: List<String> get() = tasks.filter { !it.done }.map { it.title }

/**
 * Turns the encounter's risks, four-exam tones, HDEB gaps and missing materials into three
 * numbered decisions, a single most-needed evidence line and a supplement request list, then hands
 * all of it to PreVisitSection inside one card.
 */
@Composable
private fun PreDecisionSection(
    encounter: Encounter,
    onReviewRisk: () -> Unit,
    onFillEvidence: () -> Unit,
    onViewEvidence: () -> Unit,
    onMissing: (String) -> Unit,
    onFiveLaw: () -> Unit,
    scope: CoroutineScope,
    model: DoctorViewModel,
    supplementMsg: MutableState<String?>,
) {
    // An HDEB domain counts as weak when fewer items are available than its total.
    val missingFour = encounter.fourExam.count { it.qualityTone == "missing" }
    val weakHdeb = encounter.hdeb.count { it.available < it.total }
    // Only the first listed risk shapes the prompt and the pill; any later risks are not shown
    // here.
    val risk = encounter.risks.firstOrNull()
    val level = risk?.level
    // Any level other than 高, 中 or 低, including null, maps to the neutral tone.
    val riskTone = when (level) {
        "高" -> PillTone.Risk
        "中" -> PillTone.Gold
        "低" -> PillTone.Info
        else -> PillTone.Neutral
    }
    // Risk text and chief complaint are each cut to 40 characters. The risk prompt wins whenever
    // any risk exists.
    val riskPrompt = risk?.let { "先处理风险：${it.text.take(40)}" }
        ?: "确认本次主诉与目标：${encounter.chiefComplaint.take(40)}"
    val candidate = encounter.candidates.firstOrNull()?.name
    // Both counts are zero or more, so this is the case with no gaps at all, which asks to confirm
    // the first syndrome candidate. Example: one missing exam and two weak domains give "补齐证据：四诊缺
    // 1 项 · 四域缺口 2 项…", labelled "去补证据", and that routes to onFillEvidence instead of
    // onViewEvidence.
    val evidencePrompt = if (missingFour <= 0 && weakHdeb <= 0) {
        "确认辨证候选：${candidate ?: "待诊中结合四诊确认"}"
    } else {
        "补齐证据：四诊缺 $missingFour 项 · 四域缺口 $weakHdeb 项；不足时不硬判"
    }
    val evidenceActionLabel = if (missingFour <= 0 && weakHdeb <= 0) "看证据" else "去补证据"
    // Only the first two materials are named. For example, three missing items 舌象, 脉象 and 既往史 give
    // "确认缺失资料：舌象、脉象".
    val missingPrompt = if (encounter.missing.isNotEmpty()) {
        "确认缺失资料：${encounter.missing.take(2).joinToString("、")}"
    } else {
        "确认方案与随访：签署后下发五法任务与复诊计划"
    }
    val missingActionLabel = if (encounter.missing.isNotEmpty()) "看资料" else "看方案"
    // The wrapper lambda is remembered against onMissing and the encounter, so the same instance
    // is reused while both stay unchanged. With nothing missing, the action becomes onFiveLaw and
    // the label becomes "看方案".
    val missingClickAction = if (encounter.missing.isNotEmpty()) {
        remember(onMissing, encounter) { { onMissing(encounter.patient.id) } }
    } else {
        onFiveLaw
    }

    // The list order fixes the numbering shown in PreVisitSection: 1 is risk or complaint, 2 is
    // evidence, 3 is materials or plan.
    val decisions = listOf(
        PreDecision(riskPrompt, if (encounter.risks.isNotEmpty()) "看风险" else "看主诉", onReviewRisk),
        PreDecision(
            evidencePrompt,
            evidenceActionLabel,
            if (missingFour <= 0 && weakHdeb <= 0) onViewEvidence else onFillEvidence,
        ),
        PreDecision(missingPrompt, missingActionLabel, missingClickAction),
    )
    // These are the kind of the first exam still missing and the first weak HDEB domain, formatted
    // as "label available/total", for example "label 3/5".
    val missingDomain = encounter.fourExam.firstOrNull { it.qualityTone == "missing" }?.kind
    val weakDomain = encounter.hdeb.firstOrNull { it.available < it.total }
        ?.let { "${it.label} ${it.available}/${it.total}" }
    // Priority runs from the first missing material to the missing exam kind, then the HDEB gap,
    // then the placeholder. Only the first match is shown as the most-needed evidence.
    val nextAction = encounter.missing.firstOrNull()
        ?: missingDomain?.let { "$it 四诊未采" }
        ?: weakDomain?.let { "HDEB $it" }
        ?: "未记录缺口，待医师确认"
    // Items that still need a manual check before deciding
    val evidenceList = buildList {
        // The request list holds at most four entries: two materials, one exam domain and one HDEB
        // domain. When it is empty, PreVisitSection disables the supplement button.
        addAll(encounter.missing.take(2))
        if (missingDomain != null) add("$missingDomain 四诊资料")
        if (weakDomain != null) add("HDEB $weakDomain")
    }
    // With a risk level the pill reads "风险 <level> · 非诊断" in that level's tone. Without one it
    // reads "3 项 · 非诊断" in gold, which matches the three decisions always listed.
    SectionCard(
        title = "本次先决定",
        trailing = {
            StatusPill(
                level?.let { "风险 $it · 非诊断" } ?: "3 项 · 非诊断",
                if (level == null) PillTone.Gold else riskTone,
                null,
            )
        },
    ) {
        // The first-evidence row's "去处理" action reuses onViewEvidence, and nextAction becomes its
        // summary text.
        PreVisitSection(decisions, evidenceList, scope, model, encounter, onViewEvidence, nextAction, supplementMsg)
    }
}

// Section card content: decisions to make, the most needed evidence, supplement requests,
// the patient's questions and the symptom diary.
@Composable
private fun ColumnScope.PreVisitSection(
    decisions: List<PreDecision>,
    requests: List<String>,
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounter: Encounter,
    onProcess: () -> Unit,
    summary: String,
    supplementMsg: MutableState<String?>,
) {
    // Rows are numbered from 1. The whole row is clickable and runs that decision's onOpen, not
    // only the trailing action text.
    for ((index, d) in decisions.withIndex()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { d.onOpen() }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "${index + 1}",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.width(16.dp),
            )
            Text(
                d.text,
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "${d.action} >",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // 最需要补的1项证据一键行。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(DoctorPalette.card)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "最需要补的 1 项证据",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                summary,
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "去处理 >",
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clickable { onProcess() },
        )
    }
    Spacer(Modifier.height(8.dp))
    // The request runs in the screen's coroutine scope and gets the supplementMsg holder, so
    // whatever status it writes appears in the text just below.
    GhostButton(
        text = if (requests.isEmpty()) "本次无补采项" else "请患者补采（${requests.size} 项）",
        enabled = requests.isNotEmpty(),
        onClick = { scope.launch { sendSupplementRequest(model, encounter, requests, supplementMsg) } },
    )
    val status = supplementMsg.value
    if (status != null) {
        // The colour comes from the message text alone: only a status starting with "已发送" shows in
        // jade, any other non-null status shows in the risk colour, so success messages written
        // into supplementMsg must keep that prefix.
        Text(
            status,
            color = if (status.startsWith("已发送")) DoctorPalette.jade else DoctorPalette.risk,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // 患者最想问。
    if (encounter.patientQuestions.isEmpty()) {
        // The fallback text appears only when the question list is empty; otherwise the first
        // three questions are listed, numbered from 1.
        Text(
            "患者最想问：暂未提交（患者端资料包未填写）；可先查看患者已上传资料。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    } else {
        Text(
            "患者最想问：",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp),
        )
        for ((qi, q) in encounter.patientQuestions.take(3).withIndex()) {
            Text(
                "${qi + 1}. $q",
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
    // A blank diary, including one that is only whitespace, shows the "暂未填写" placeholder.
    Text(
        if (encounter.symptomDiary.isBlank()) {
            "症状日记：暂未填写"
        } else {
            "症状日记：${encounter.symptomDiary}"
        },
        color = DoctorPalette.inkSoft,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 6.dp),
    )
    Text(
        "以上由本次主诉、风险、四诊/HDEB 缺口与缺失资料派生；只提示需要决定的事项，不替代医师判断。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Draws the care-message card from the thread list held by the screen and writes draft, template
 * id, sending flag and result back through the same holders. Sending is delegated to sendCare,
 * which receives those holders.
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
    // With no thread at all, the pills show zero messages and no unread pill, and the message list
    // stays empty.
    SectionCard(
        title = "照护消息",
        trailing = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The unread pill appears only for a positive count; the message-count pill is
                // always shown.
                val unread = thread?.unreadCount ?: 0
                if (unread > 0) StatusPill("未读 $unread", PillTone.Gold)
                StatusPill("${thread?.messages?.size ?: 0} 条", PillTone.Neutral)
            }
        },
    ) {
        // These are the last four messages in stored order. Any sender role other than "doctor" is
        // labelled as the patient.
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
        // When the service is unavailable, the template chips, the draft field and the send button
        // are all hidden, so nothing can be sent from this card.
        if (careServiceUnavailable.value) {
            Text(
                "照护消息服务暂未开通；当前不会伪造会话、未读或发送成功。",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(vertical = 4.dp),
            )
        } else {
            // Chips carry only bodies. The picked body is matched back to the first template with
            // the same body to recover its id; when templates share a body the first wins, and no
            // match leaves the id empty.
            TemplateChipRow(
                messageTemplates.value.map { it.body },
                label = "结构化模板",
                onPick = { body ->
                    careDraft.value = body
                    careTemplateId.value = messageTemplates.value.firstOrNull { it.body == body }?.templateId.orEmpty()
                },
            )
            Spacer(Modifier.height(6.dp))
            // Any edit clears a chosen template id, so a changed draft is no longer tied to the
            // template it started from.
            DoctorField(
                "发送照护消息",
                careDraft.value,
                placeholder = "例如：请继续按医嘱服药，2 周后复诊；如胃部不适请留言。",
                onValueChange = { careDraft.value = it
                    if (careTemplateId.value.isNotBlank()) careTemplateId.value = "" },
            )
            Spacer(Modifier.height(6.dp))
            // The flag is set before launch so the button locks at once. In this function only
            // sendCare, which holds the same flag, can set it back to false.
            GhostButton(
                if (careSending.value) "发送中…" else "发送",
                enabled = !careSending.value,
                onClick = {
                    careSending.value = true
                    scope.launch { sendCare(model, encounter, careDraft, careTemplateId, careThreads, careResult, careSending) }
                },
            )
            // As with the supplement status, only text starting with "已发送" shows in jade; any
            // other result shows in the risk colour.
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


// Quality summary block of the visit screen: exam counts, the progress bar, missing evidence,
// the capture session status and the action buttons.
@Composable
private fun ColumnScope.QualitySummarySection(
    enc: Encounter,
    collected: Int,
    onFillGaps: () -> Unit,
    onConsentOpen: () -> Unit,
    state: State<com.vellatra.doctor.data.DoctorState>,
    onActiveSenseOpen: () -> Unit,
    onFourExamOpen: () -> Unit,
) {
    // Tones other than ok, warn and missing are in none of these counts, so the three numbers can
    // add up to less than fourExam.size.
    val okCount = enc.fourExam.count { it.qualityTone == "ok" }
    val warn = enc.fourExam.count { it.qualityTone == "warn" }
    val missing = enc.fourExam.count { it.qualityTone == "missing" }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("采集质量总览", style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
        Spacer(Modifier.weight(1f))
        // The pill divides the caller-supplied collected count by the number of exam entries. It
        // turns gold whenever any entry is missing, even if collected already equals the total.
        StatusPill(
            if (enc.fourExam.isEmpty()) "未采集" else "$collected/${enc.fourExam.size} 已采",
            if (enc.fourExam.isEmpty()) PillTone.Neutral
            else if (missing > 0) PillTone.Gold
            else PillTone.Jade,
        )
    }
    Spacer(Modifier.height(6.dp))
    // An empty exam list gives 0 instead of dividing by zero. For example, 3 collected out of 4
    // entries fills 0.75 of the bar.
    ThinProgress(if (enc.fourExam.isEmpty()) 0f else collected.toFloat() / enc.fourExam.size)
    Text(
        "合格 $okCount · 需复采 $warn · 待采集 $missing",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
        modifier = Modifier.padding(top = 4.dp),
    )
    Text(
        "证据缺口",
        style = MaterialTheme.typography.labelMedium,
        color = DoctorPalette.ink,
        modifier = Modifier.padding(top = 10.dp),
    )
    enc.missing.forEach { gap ->
        Text("· $gap", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
    }
    if (enc.missing.isEmpty()) {
        Text(
            "未记录待补项；未记录不等于资料完整。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint,
        )
    }
    // This appears only when a capture session exists. Blocked tasks take precedence for the
    // colour, so a submitted session that still has blocked tasks shows in gold.
    state.value.captureFor(enc.id)?.let { session ->
        Spacer(Modifier.height(8.dp))
        Text(
            "补采进度 ${session.doneCount}/${session.tasks.size} · 必需未完成 ${session.blockedCount} · " +
                if (session.submitted) "已提交" else "未提交",
            style = MaterialTheme.typography.bodySmall,
            color = when {
                session.blockedCount > 0 -> DoctorPalette.gold
                session.submitted -> DoctorPalette.jade
                else -> DoctorPalette.inkFaint
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("补齐缺口（采集与交接清单）") { onFillGaps() }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.weight(1f)) {
            GhostButton("主动感知补采") { onActiveSenseOpen() }
        }
        Box(Modifier.weight(1f)) {
            GhostButton("四诊采集") { onFourExamOpen() }
        }
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("分用途知情同意（录音 / 影像 / 脉波 / 教学 / 科研）") { onConsentOpen() }
    Text(
        "缺口不填造；补采后重新校验质量，未通过仍计入缺口。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * With [submit], hands the captured encounter over to the master doctor once its capture is
 * complete; otherwise completes a finished encounter or starts it.
 */
private fun onSubmitClick(
    submit: Boolean,
    encounter: Encounter,
    scope: CoroutineScope,
    onCompleted: () -> Unit,
    errorMessage: MutableState<String?>,
    doctorState: State<DoctorState>,
    submitting: MutableState<Boolean>,
    model: DoctorViewModel,
    onOpen: () -> Unit,
) {
    // The submit branch clears any earlier message first, so only the outcome of this click stays
    // visible. It then either explains why it cannot submit or launches the submission, and
    // returns so the status branch below never runs for submit.
    if (submit) {
        errorMessage.value = null
        val capture: CaptureSession? = doctorState.value.captureFor(encounter.id)
        if (capture == null) {
            errorMessage.value = "请先完成四诊采集并交接；采集完成后可在此提交大师接诊。"
        } else if (capture.submitted) {
            errorMessage.value = "已提交大师接诊，等待大师进入诊中。"
        } else {
            scope.launch { submitCapture(submitting, model, encounter, errorMessage) }
        }
        return
    }
    when (encounter.status) {
        // A completed encounter goes straight to onCompleted without a coroutine; any other status
        // launches startEncounterAndReport, which gets the error and submitting holders and
        // onOpen.
        EncounterStatus.COMPLETED -> onCompleted()
        else -> scope.launch { startEncounterAndReport(submitting, errorMessage, model, encounter, onOpen) }
    }
}

/**
 * Passes only the patient id to the callback.
 */
private fun openPatient(onPatient: (String) -> Unit, encounter: Encounter) {
    onPatient(encounter.patient.id)
}

/**
 * The complaint goes through TcmSynonyms.fromComplaint before reaching the callback, so the
 * callback gets that mapped value rather than the raw text.
 */
private fun openComplaint(onComplaint: (String) -> Unit, encounter: Encounter) {
    onComplaint(TcmSynonyms.fromComplaint(encounter.chiefComplaint))
}

/**
 * Summarises the patient's latest device readings into three averages and links to the full trend
 * view. It reads DoctorState through the State holder, so new trends recompose this card.
 */
@Composable
private fun LazyItemScope.trendSection(
    encounter: Encounter,
    doctorState: State<DoctorState>,
    onViewAll: () -> Unit,
) {
    // A patient with no trend entry gets an empty list; only the last seven entries are averaged.
    val trends = currentDoctorState(doctorState).trends[encounter.patient.id] ?: emptyList()
    val recentTrends = trends.takeLast(7)
    SectionCard(
        title = "近 7 次设备观测",
        trailing = {
            StatusPill(
                text = if (recentTrends.isEmpty()) "暂无数据" else "${recentTrends.size} 次 · 只读",
                tone = if (recentTrends.isEmpty()) PillTone.Neutral else PillTone.Jade,
            )
        },
    ) {
        if (recentTrends.isEmpty()) {
            Text(
                text = "暂无设备观测；不生成趋势，也不以 0 代替缺失。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The empty case is handled above, so average never sees an empty list here.
                // Example: sleep hours 6.0, 7.5 and 8.0 average 7.17 and show "7.2h". HRV values
                // 41, 45 and 50 average 45.33 and, formatted with no decimals, show "45ms".
                StatTile(
                    value = String.format(Locale.CHINA, "%.1f", recentTrends.map { it.sleepHours }.average()) + "h",
                    label = "平均睡眠",
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    value = String.format(Locale.CHINA, "%.1f", recentTrends.map { it.awaken }.average()),
                    label = "平均夜醒",
                    tone = PillTone.Gold,
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    value = String.format(Locale.CHINA, "%.0f", recentTrends.map { it.hrv }.average()) + "ms",
                    label = "平均 HRV",
                    modifier = Modifier.weight(1f),
                )
            }
            Text(
                text = "按日聚合，来自用户端绑定设备；厂商推算项仅作趋势参考。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(8.dp))
            GhostButton(text = "查看完整趋势与检查报告", onClick = onViewAll)
        }
    }
}

/**
 * Passes the encounter id, not the patient id, to the exam editor callback.
 */
private fun openEncounter(onOpen: (String) -> Unit, encounter: Encounter) {
    onOpen(encounter.id)
}
