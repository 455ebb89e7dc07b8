/*
 * Runs the live part of a visit: it finds the encounter in the view model's state, restores or
 * builds the timer, fact list and notes for it, and lays them out as a tabbed lazy list over a
 * pinned "end visit" button. Two coroutines share that state: one adds a second to the timer while
 * `running` is true, and one writes a `LiveSessionSnapshot` to the view model every two seconds
 * until `sessionActive` turns false. The end, leave, note and search dialogs all read and write
 * the same state holders. Ending saves a draft, clears the live session, stops both loops and then
 * calls `onEnd`, in that order. Leaving only stops the autosave. Small getter and setter helpers
 * wrap each `MutableState` so that the list builders and footer pieces can change the screen's
 * state without owning it.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import com.vellatra.doctor.data.LiveFactRecord
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.Section
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.LiveSessionSnapshot
import com.vellatra.doctor.data.RecordDraft
import androidx.compose.foundation.clickable
import kotlinx.coroutines.delay
import androidx.compose.runtime.MutableIntState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.data.Encounter
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.vellatra.doctor.data.KnowledgeItem
import com.vellatra.doctor.data.VisitRecord
import kotlin.collections.IndexedValue

/**
 * Stores each fact as four entries in a row (id, text, source, confirmed) in one flat list,
 * because that list is all `listSaver` can hold. Restoring splits it back into groups of four. For
 * example, two facts save as eight entries, and `chunked(4)` gives two groups, which become two
 * `LiveFactRecord`s again.
 */
private val LiveFactsSaver: Saver<MutableState<List<LiveFactRecord>>, Any> = listSaver(
    save = { state -> buildList {
        // The order of the four `addAll` values must match the positions that `restore` reads with
        // `getOrNull(0..3)`. Changing one side without the other would mix up the fields.
        state.value.forEach { item ->
            addAll(listOf(item.id, item.text, item.source, item.confirmed))
        }
    } },
    restore = { saved ->
        val chunked = saved.chunked(4).mapNotNull {
            // A group whose id, text or source is missing or is not a `String` is dropped. A short
            // last group from a list whose length is not a multiple of four is dropped as well,
            // and the other facts are still restored.
            val id = it.getOrNull(0) as? String ?: return@mapNotNull null
            val text = it.getOrNull(1) as? String ?: return@mapNotNull null
            val source = it.getOrNull(2) as? String ?: return@mapNotNull null
            // Unlike the three text fields, a missing or non-Boolean `confirmed` does not drop the
            // fact. It restores as unconfirmed.
            val confirmed = it.getOrNull(3) as? Boolean ?: false
            LiveFactRecord(id = id, text = text, source = source, confirmed = confirmed)
        }
        mutableStateOf(chunked)
    }
)

/**
 * Saves the note lines as the list itself and casts it back to `List<String>` on restore. This
 * depends on every saved entry having been a `String`.
 */
private val UtterancesSaver: Saver<MutableState<List<String>>, Any> = listSaver(
    save = { state -> state.value },
    restore = { values -> mutableStateOf(values as List<String>) }
)

/**
 * Live visit screen: runs the visit timer, autosaves the live session and shows
 * the key facts, transcripts and the note, end, leave and search dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LiveVisitScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onEnd: () -> Unit,
    onOpenVoice: () -> Unit,
    onOpenTranscript: () -> Unit = {},
    onOpenInsight: () -> Unit = {},
    onOpenEvidence: () -> Unit = {},
    onOpenHints: () -> Unit = {},
    onOpenAssist: () -> Unit = {},
    onOpenInterview: () -> Unit = {},
    onOpenGlassesHud: () -> Unit = {},
    onOpenFourExam: () -> Unit = {},
) {
    // Collecting the view model's state flow recomposes the screen whenever encounters, the
    // session, knowledge or records change. The encounter is looked up by id on each pass.
    val state by vm.state.collectAsState()
    val encounter = state.encounters.find { it.id == encounterId }
    val session = state.session
    // When no encounter has this id, the screen shows only a top bar and a "visit record does not
    // exist" line. It returns before any timer, autosave or back handling is set up.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("静默侍诊", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // An apprentice session gets a view-only notice and returns early, so it never starts the
    // timer or the autosave loop. It also never saves or clears a live session.
    if (session?.role == DoctorRole.APPRENTICE) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("静默侍诊", onBack = onBack)
            SectionCard(Modifier.padding(16.dp)) { Text("仅可查看本次就诊。") }
        }
        return
    }
    // The persisted session is read once per encounter id, not on every recomposition. If there is
    // none, the defaults below apply: running starts true and seconds starts at 0.
    val savedSession = remember(encounter.id) { vm.loadLiveSession(encounter.id) }
    // `running` and `seconds` are saveable, so they come back after a configuration change. Once
    // restored, the saveable value wins over a fresh `savedSession`.
    var running by rememberSaveable { mutableStateOf(savedSession?.running ?: true) }
    var seconds by rememberSaveable { mutableIntStateOf(savedSession?.seconds ?: 0) }
    // `sessionActive` is plain `remember`, so it is true again whenever the screen re-enters
    // composition. It only turns false through the end or leave confirmations.
    var sessionActive by remember { mutableStateOf(true) }
    var endConfirmOpen by remember { mutableStateOf(false) }
    var leaveConfirmOpen by remember { mutableStateOf(false) }
    val selectedTab = rememberSaveable { mutableIntStateOf(0) }
    // Intercepts every system back press and opens the leave confirmation. The screen is never
    // popped directly, so the autosave loop is stopped before `onBack` runs.
    BackHandler(enabled = true) { leaveConfirmOpen = true }
    // Without a saved session, facts are built from the encounter. Each key issue becomes
    // "f-index" with source "问诊转写", and only index 0 starts confirmed. Then each four-exam entry
    // adds its first finding as "e-kind-0". Example: issues [A, B] plus a 舌象 exam with findings
    // [x, y] give f-0 A (confirmed), f-1 B, and e-舌象-0 "舌象：x".
    val facts = rememberSaveable(encounter.id, saver = LiveFactsSaver) {
        mutableStateOf(savedSession?.facts ?: encounter.keyIssues.mapIndexed { index, text ->
            LiveFactRecord("f-$index", text, "问诊转写", index == 0)
        } + encounter.fourExam.flatMap { exam ->
            exam.findings.take(1).mapIndexed { index, text ->
                LiveFactRecord("e-${exam.kind}-$index", "${exam.kind}：$text", exam.kind, false)
            }
        })
    }
    // Holds the timestamped manual notes. It is keyed by encounter id like the facts, so another
    // encounter starts from its own saved list or from an empty one.
    val utterances = rememberSaveable(encounter.id, saver = UtterancesSaver) {
        mutableStateOf(savedSession?.utterances ?: emptyList())
    }
    // The note dialog flags are kept as state objects as well as delegated vars. The objects are
    // passed into `liveVisitItems` so the notes card there can clear the draft and open this
    // screen's dialog.
    val manualOpenState = remember { mutableStateOf(false) }
    var manualOpen by manualOpenState
    val manualTextState = remember { mutableStateOf("") }
    var manualText by manualTextState
    // The transcript and supplement fields use plain `remember`, so unlike the timer and facts
    // they are not part of the saved instance state or the autosaved snapshot.
    val transcript = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Visit timer: ticks once a second while recording runs.
    LaunchedEffect(running) {
        // The effect restarts whenever `running` changes, and the loop ends as soon as `running`
        // is false. The delay comes before the increment, so the first second is counted one
        // second after recording starts or resumes.
        while (running) {
            delay(1_000)
            seconds += 1
        }
    }
    // The snapshot is rebuilt on every recomposition. `rememberUpdatedState` lets the long-lived
    // autosave coroutine, which is keyed only on the encounter id, always read the newest timer,
    // facts and notes without restarting.
    val snapshot by rememberUpdatedState(
        LiveSessionSnapshot(encounter.id, running, seconds, facts.value, utterances.value),
    )
    // Persists the latest session every two seconds while it is active.
    LaunchedEffect(encounter.id) {
        // Saves once at once, then after each two-second delay. `sessionActive` is checked before
        // every save. The end and leave handlers set it false within one click handler, so the
        // loop exits at its next wake-up without saving again.
        while (sessionActive) {
            vm.saveLiveSession(snapshot)
            delay(2_000)
        }
    }

    // Minutes and seconds are zero-padded to two digits. For example, 125 seconds gives "02" and
    // "05", shown as 02:05. From 100 minutes on, the minutes part grows to three digits.
    val elapsedMinutes = "%02d".format(seconds / 60)
    val elapsedSeconds = "%02d".format(seconds % 60)
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The subtitle shows only the last six characters of the encounter id. An id shorter than
        // six characters is shown whole.
        DoctorTopBar(
            "静默侍诊",
            "${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}",
            onBack,
            trailing = {
                IconButton(onClick = { searchOpen = true }) { Text("搜") }
            },
        )
        // The list takes the leftover height, so the end button box below it stays pinned at the
        // bottom while the list scrolls.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Section("实时侍诊") {
                    // The elapsed time is redrawn each time `seconds` ticks. It is tinted with the
                    // seal colour while running and with the faint ink colour once paused.
                    Text(
                        "正在记录 · $elapsedMinutes:$elapsedSeconds",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (running) DoctorPalette.seal else DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (running) "可查资料、补充记录或结束侍诊。"
                        else "录音已暂停。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkMuted,
                    )
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    // The three buttons share the row width equally. The third one does not
                    // navigate; it opens the manual note dialog in this screen.
                    GhostButton("语音", Modifier.weight(1f)) { onOpenVoice() }
                    GhostButton("资料", Modifier.weight(1f)) { onOpenTranscript() }
                    GhostButton("记录", Modifier.weight(1f)) { manualOpen = true }
                }
            }
            // Assist entries by their labels: 语音问诊, HUD, 实时转写 (evidence), 实时分析 (insight), hints, assist.
            liveVisitItems(encounter, {}, encounter.patient.name, encounter.day, transcript, draft, selectedTab, onOpenVoice,
                onOpenInterview, onOpenGlassesHud, onOpenEvidence, onOpenInsight, onOpenHints, onOpenAssist, onOpenFourExam, facts, utterances, manualTextState, manualOpenState)
        }
        Box(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            // The button only opens the end confirmation. Saving and navigation happen in that
            // dialog's confirm handler.
            PrimaryButton("结束侍诊，保存草稿") {
                endConfirmOpen = true
            }
        }
    }
    // Confirming trims the input. Text that is empty after trimming is thrown away, but the field
    // is still cleared and the dialog still closes.
    if (manualOpen) {
        SecureAlertDialog(
            onDismissRequest = { manualOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val text = manualText.trim()
                    if (text.isNotEmpty()) {
                        // Each note is prefixed with the elapsed time when it is confirmed. Typing
                        // "口干" at 125 seconds appends "[02:05] 口干". A new list is assigned so the
                        // state change is observed and picked up by the next autosave snapshot.
                        utterances.value = utterances.value + "[$elapsedMinutes:$elapsedSeconds] $text"
                    }
                    manualText = ""
                    manualOpen = false
                }) { Text("完成") }
            },
            dismissButton = { TextButton(onClick = { manualOpen = false }) { Text("取消") } },
            title = { Text("补充记录") },
            text = {
                Column {
                    Text(
                        "仅记录医师本次输入，不做语音识别，也不生成辨证结论。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    DoctorField(
                        "记录内容",
                        manualText,
                        singleLine = false,
                        minLines = 3,
                        onValueChange = { manualText = it },
                    )
                }
            },
        )
    }
    // The confirm order matters. First the draft is saved from the current fact list, then the
    // live session is cleared, then both loops are stopped and the dialog closed, and only then
    // does `onEnd` navigate away.
    if (endConfirmOpen) {
        SecureAlertDialog(
            onDismissRequest = { endConfirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.saveDraft(encounter.id, RecordDraft.from(encounter, facts.value))
                    vm.clearLiveSession(encounter.id)
                    sessionActive = false
                    running = false
                    endConfirmOpen = false
                    onEnd()
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { endConfirmOpen = false }) { Text("取消") } },
            title = { Text("结束侍诊") },
            text = { Text("将保存草稿并结束本次侍诊。") },
        )
    }
    // Leaving stops the autosave but does not call `clearLiveSession`. The last snapshot written
    // by the loop stays in the view model for `loadLiveSession` to find.
    if (leaveConfirmOpen) {
        SecureAlertDialog(
            onDismissRequest = { leaveConfirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    sessionActive = false
                    leaveConfirmOpen = false
                    onBack()
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { leaveConfirmOpen = false }) { Text("取消") } },
            title = { Text("离开侍诊") },
            text = { Text("已记录 $elapsedMinutes:$elapsedSeconds。") },
        )
    }
    if (searchOpen) {
        // Results are computed on every recomposition while the sheet is open. A blank or
        // all-space query gives no results at all, not every item.
        val query = searchQuery.trim()
        val results = if (query.isBlank()) emptyList() else {
            // Title and source are matched case-insensitively for every knowledge item. Body and
            // note are searched only when the item is granted. The result is capped at the first
            // five matches, and the index kept by `withIndex` is not used below.
            state.knowledge.withIndex().filter { (_, item) ->
                item.title.contains(query, true) ||
                    item.source.contains(query, true) ||
                    (item.granted && (item.body.contains(query, true) || item.note.contains(query, true)))
            }.take(5)
        }
        val history = if (query.isBlank()) emptyList() else {
            // History records match on patient name, syndrome, treatment, formula or encounter id,
            // case-insensitively. At most five are shown.
            state.records.filter { record ->
                record.patientName.contains(query, true) ||
                    record.syndrome.contains(query, true) ||
                    record.treatment.contains(query, true) ||
                    record.formula.contains(query, true) ||
                    record.encounterId.contains(query, true)
            }.take(5)
        }
        ModalBottomSheet(
            onDismissRequest = { searchOpen = false },
            containerColor = DoctorPalette.paper,
        ) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DoctorField("搜索", searchQuery, placeholder = "资料或历史记录", onValueChange = { searchQuery = it })
                // The "no match" text also appears for a blank query, because both result lists
                // are empty then.
                if (results.isEmpty() && history.isEmpty()) {
                    Text(
                        "没有匹配内容。",
                        color = DoctorPalette.inkFaint,
                    )
                } else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Knowledge hits list first, then history records. Each shows one line for the
                    // title and one for the source, and long text is cut to a single line.
                    results.forEach { (_, item) ->
                        Column(Modifier.fillMaxWidth().padding(8.dp)) {
                            Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(item.source, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                    }
                    history.forEach { record ->
                        Column(Modifier.fillMaxWidth().padding(8.dp)) {
                            Text(record.patientName, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            Text(record.syndrome, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

// State readers and writers for the live visit screen.
private fun readToggle15(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle16(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCount18(state: MutableIntState): Int = state.intValue
private fun readToggle21(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle22(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readToggle24(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle25(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readToggle27(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readCount30(state: MutableIntState): Int = state.intValue
/**
 * `readUtterances` is the reader that `addUtterance` uses to get the current list before
 * appending.
 */
private fun readFacts(state: MutableState<List<LiveFactRecord>>): List<LiveFactRecord> = state.value
private fun readUtterances(state: MutableState<List<String>>): List<String> = state.value
private fun readToggle39(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText42(state: MutableState<String>): String = state.value
private fun readToggle45(state: MutableState<Boolean>): Boolean = state.value
private fun writeToggle46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readText48(state: MutableState<String>): String = state.value

// Appends one "speaker:tag text" line to the utterance list.
private fun addUtterance(
    speaker: String,
    tag: String,
    state: MutableState<List<String>>,
    text: String,
) {
    // Builds a new list with one more line rather than changing the old one, so Compose sees a new
    // value. Called with ("02", "05", text "口干"), it appends "02:05 口干".
    setUtterances(state, readUtterances(state) + ("$speaker:$tag $text"))
}

// Lazy list content of the live visit screen: sticky stepper header, the input row,
// key issues, the tab pills and the sections shown for the selected tab.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.liveVisitItems(
    encounter: Encounter,
    onConfirmStep: () -> Unit,
    patientName: String,
    visitDate: String,
    transcript: androidx.compose.runtime.MutableState<String>,
    draft: androidx.compose.runtime.MutableState<String>,
    tabState: androidx.compose.runtime.MutableIntState,
    onVoiceFlow: () -> Unit,
    onVoiceInquiry: () -> Unit,
    onHudClick: () -> Unit,
    onRealtimeTranscribe: () -> Unit,
    onRealtimeAnalyze: () -> Unit,
    onLowDisturbance: () -> Unit,
    onAssistantPreview: () -> Unit,
    onOpenFourExam: () -> Unit,
    // 结构化事实确认 state + 手动笔记 state
    factsState: androidx.compose.runtime.MutableState<List<LiveFactRecord>>,
    notesState: androidx.compose.runtime.MutableState<List<String>>,
    noteDraft: androidx.compose.runtime.MutableState<String>,
    noteDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The header stays pinned at the top while the list scrolls. It needs the experimental
    // foundation API, and its paper background hides the items that scroll beneath it.
    stickyHeader {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.paper)
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            androidx.compose.foundation.layout.Column {
                com.vellatra.doctor.core.design.VisitStepper(step = 2)
                Text(
                    text = "诊后需完成事实确认并签署后进入；当前计时与记录已自动保存。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }

    item {
        // The two fields are bound directly to the screen's transcript and draft states, so typing
        // here updates those holders.
        liveVisitInput(patientName, visitDate, transcript, draft)
    }

    item {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most the first three key issues are shown as pills. Any others appear only in the
            // facts card on tab 0.
            encounter.keyIssues.take(3).forEach { issue ->
                StatusPill(issue, tone = PillTone.Neutral)
            }
        }
    }

    item {
        // The tab indices follow this list: 0 问诊, 1 闻诊, 2 舌诊, 3 脉诊, 4 总结. The checks below compare
        // against those numbers, so the list order and the checks must change together.
        SegmentedPills(
            options = listOf("问诊", "闻诊", "舌诊", "脉诊", "总结"),
            selected = visitTab(tabState),
            onSelect = { setVisitTab(tabState, it) },
        )
    }

    item {
        GhostButton("语音侍诊流程（ASR 未接入）", onClick = onVoiceFlow)
    }

    item {
        // This item is always added, but it has content only on tab 1. Tabs 2 and 3 below, by
        // contrast, add their item only when they are selected.
        if (visitTab(tabState) == 1) {
            SectionCard(title = "侍诊辅助") {
                LiveVisitSectionContent(
                    onVoiceInquiry,
                    onHudClick,
                    onRealtimeTranscribe,
                    onRealtimeAnalyze,
                    onLowDisturbance,
                    onAssistantPreview,
                )
            }
        }
    }

    // 舌诊 Tab（tab==2）
    if (visitTab(tabState) == 2) {
        // Uses the first four-exam entry whose kind is "舌象". With none, the pill reads "待采集". The
        // tone is jade only when `qualityTone` is "ok"; any other value, including a missing
        // entry, shows gold.
        val tongueFinding = encounter.fourExam.firstOrNull { it.kind == "舌象" }
        item {
            SectionCard(
                title = "舌诊",
                trailing = {
                    val quality = tongueFinding?.quality ?: "待采集"
                    StatusPill(
                        text = quality,
                        tone = if (tongueFinding?.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                // A missing entry and an entry with no findings both show the "not collected, not
                // inferred as normal" text. When findings exist, they are joined with "、" and
                // followed by their source and capture time.
                if (tongueFinding != null && tongueFinding.findings.isNotEmpty()) {
                    Text(
                        text = tongueFinding.findings.joinToString("、"),
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "${tongueFinding.source} · ${tongueFinding.capturedAt}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Text(
                        text = "未采集，不推断为正常。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                GhostButton("进入四诊采集", onClick = onOpenFourExam)
            }
        }
    }

    // 脉诊 Tab（tab==3）
    if (visitTab(tabState) == 3) {
        // Mirrors the tongue card for the first "脉象" entry, with the same fallback rules for
        // quality, tone and missing findings.
        val pulseFinding = encounter.fourExam.firstOrNull { it.kind == "脉象" }
        item {
            SectionCard(
                title = "脉诊",
                trailing = {
                    val quality = pulseFinding?.quality ?: "待采集"
                    StatusPill(
                        text = quality,
                        tone = if (pulseFinding?.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                if (pulseFinding != null && pulseFinding.findings.isNotEmpty()) {
                    Text(
                        text = pulseFinding.findings.joinToString("、"),
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "${pulseFinding.source} · ${pulseFinding.capturedAt}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Text(
                        text = "未采集，不推断为正常；单通道不得冒充寸关尺。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                GhostButton("进入四诊采集", onClick = onOpenFourExam)
            }
        }
    }

    // 总结 Tab（tab==4）：按 encounter.risks 的 level 分 S3(高)/S2(中)，S1 为 encounter.missing 缺项。
    item {
        // The summary card is built only on tab 4. Everything in it comes from the encounter, not
        // from the live fact list.
        if (visitTab(tabState) == 4) {
            SectionCard(title = "提示分级") {
                // Only levels exactly "高" and "中" are counted. A risk with any other level appears
                // in neither the counts nor the cards.
                val high = encounter.risks.filter { it.level == "高" }
                val middle = encounter.risks.filter { it.level == "中" }
                val missing = encounter.missing
                // 分级计数条：S3/S2/S1 各用对应色
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Three equal-width cells show the counts, each tinted with its own colour at
                    // 10% alpha. For example, two high risks, no medium ones and three missing
                    // items show 2, 0 and 3.
                    listOf(
                        Triple("S3 高优先", high.size, DoctorPalette.risk),
                        Triple("S2 需关注", middle.size, DoctorPalette.gold),
                        Triple("S1 信息补全", missing.size, DoctorPalette.info),
                    ).forEach { (label, count, tone) ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(tone.copy(alpha = 0.10f))
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(count.toString(), color = tone, style = MaterialTheme.typography.titleMedium)
                            Text(label, color = tone, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                Text(
                    text = "S3 需立即处理 · S2 需复核 · S1 记录观察；分级仅提示优先级，不构成诊断。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // S3/S2 风险卡：riskSoft/goldSoft 底 + risk/gold 强调色
                high.forEach { risk ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.riskSoft)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.risk,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "S3 · ${risk.text}",
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                middle.forEach { risk ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.goldSoft)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.gold,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "S2 · ${risk.text}",
                            color = DoctorPalette.gold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // This text appears only when both high and medium lists are empty. It does not
                // depend on the missing list.
                if (high.isEmpty() && middle.isEmpty()) {
                    Text(
                        text = "未记录 S3/S2 提示；未记录不代表无风险。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // S1 缺项提示
                if (missing.isNotEmpty()) {
                    // All missing items are joined with "、" into a single line after the "S1 ·
                    // 待补信息：" prefix.
                    Text(
                        text = "S1 · 待补信息：" + missing.joinToString("、"),
                        color = DoctorPalette.info,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Text(
                    text = "提示按优先级分级展示，不遮挡问诊、不替代医师判断；AI 不下诊断。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }

    item {
        // The facts card reads the shared fact state on each recomposition. A confirmation change
        // in that state redraws the pill, progress bar and rows together.
        if (visitTab(tabState) == 0) {
            SectionCard(
                title = "实时结构化事实",
                trailing = {
                    // 未确认数端显
                    val facts = factsOf(factsState)
                    val unconfirmed = facts.count { !it.confirmed }
                    StatusPill(
                        text = when {
                            // The pill checks run in order: an empty list reads "未记录", then no
                            // unconfirmed facts reads "已全部确认", and otherwise it shows the
                            // unconfirmed count. With three facts and one confirmed, it reads "待确认
                            // 2".
                            facts.isEmpty() -> "未记录"
                            unconfirmed == 0 -> "已全部确认"
                            else -> "待确认 ${unconfirmed}"
                        },
                        tone = when {
                            facts.isEmpty() -> PillTone.Neutral
                            unconfirmed == 0 -> PillTone.Jade
                            else -> PillTone.Gold
                        },
                    )
                },
            ) {
                // 确认进度条 + 点击切换确认的事实列表。
                val facts = factsOf(factsState)
                // The confirmed count drives both the "confirmed/total" text and the progress
                // fraction.
                val confirmed = facts.count { it.confirmed }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (facts.isEmpty()) "未记录结构化事实" else "确认进度 $confirmed/${facts.size}",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    if (facts.isNotEmpty()) {
                        Text(
                            text = "点击卡片切换确认",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The progress bar is drawn only when facts exist, which keeps it from dividing by
                // a zero size. One of three confirmed gives a progress of about 0.33.
                if (facts.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    ThinProgress(progress = confirmed.toFloat() / facts.size.toFloat())
                }
                Spacer(Modifier.height(10.dp))
                // Each row's background and icon show whether the fact is confirmed: jade with a
                // check when confirmed, wash with a mic when not. Each row also gets a tap handler
                // from `detectFactTap`.
                facts.forEach { fact ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (fact.confirmed) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
                            // 以 fact.id 为 key 附加一次；点击时按 id 在最新 state 中切换确认
                            .pointerInput(fact.id) { detectFactTap(factsState, fact) }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            if (fact.confirmed) Icons.Default.CheckCircle else Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (fact.confirmed) DoctorPalette.jade else DoctorPalette.inkFaint,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = fact.text,
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = "${fact.source} · ${if (fact.confirmed) "已确认" else "待医师确认"}",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                Text(
                    text = "未确认的事实不进入签署医案；录音未接入，不回放原音。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    item {
        if (visitTab(tabState) == 0) {
            SectionCard(title = "手动记录") {
                // 手动笔记列表；按钮清空草稿并打开补记弹窗。
                val notes = notesOf(notesState)
                // With no notes yet, this hint appears above the add button. Otherwise, each note
                // is listed in the order it was added.
                if (notes.isEmpty()) {
                    Text(
                        text = "暂无记录。语音转写未接入，可用下方按钮手动补记。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                notes.forEach { note ->
                    Text(
                        text = note,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(DoctorPalette.inkWash)
                            .padding(8.dp),
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // The whole 46 dp box is the tap target.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(DoctorShape.control))
                        .background(DoctorPalette.jadeSoft)
                        .clickable {
                            // The note draft is cleared before the dialog opens, so the dialog
                            // always starts empty even if earlier text was dismissed.
                            setNoteDraft(noteDraft, "")
                            setNoteDialogOpen(noteDialogOpen, true)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.jade,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "手动补记一句（不生成 AI 结论）",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }

    item {
        if (visitTab(tabState) == 1) {
            // Tab 1 also gets this titled card with an empty body, shown below the assist card.
            SectionCard(title = "语音指令（未接入）") {}
        }
    }

}

// Section card body of the live visit screen: preview-only transcription,
// analysis and assistant entry buttons, with the voice inquiry and HUD entries below them.
@Composable
private fun ColumnScope.LiveVisitSectionContent(
    onVoiceInquiry: () -> Unit,
    onHudClick: () -> Unit,
    onRealtimeTranscribe: () -> Unit,
    onRealtimeAnalyze: () -> Unit,
    onLowDisturbance: () -> Unit,
    onAssistantPreview: () -> Unit,
) {
    // Each button just forwards to the callback passed in from the screen, and nothing is computed
    // here. The two rows split the width equally through `weight(1f)` boxes.
    Text(
        "语音转写与实时分析尚未接入；以下入口为流程预览，不生成自动结论。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "实时转写（未接入）",
                onClick = { onRealtimeTranscribe() },
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "实时分析（未接入）",
                onClick = { onRealtimeAnalyze() },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "低干扰提示",
                onClick = { onLowDisturbance() },
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "侍诊辅助（预览）",
                onClick = { onAssistantPreview() },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("语音问诊（未接入 ASR）", onClick = { onVoiceInquiry() })
    Spacer(Modifier.height(8.dp))
    GhostButton("医案眼镜 HUD（手机模拟）", onClick = { onHudClick() })
}

/** 边接诊边查半屏面板：按关键词在本面板展示知识条目与历史医案。 */
@Composable
private fun ColumnScope.VisitSearchSheet(
    query: String,
    queryState: MutableState<String>,
    knowledgeHits: List<IndexedValue<KnowledgeItem>>,
    recordHits: List<VisitRecord>,
) {
    // The field edits `queryState`, while the hit lists and the blank check use the `query` and
    // lists passed in. The caller has to derive those from the same state for the panel to stay
    // consistent.
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 28.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("边接诊边查", modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
            StatusPill("不离开侍诊", PillTone.Jade)
        }
        Text("半屏查阅；计时、已确认事实与草稿继续保存。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(10.dp))
        DoctorField(
            "检索知识 / 医案",
            queryState.value,
            placeholder = "证型 / 症状 / 方剂 / 药味 / 就诊号",
        ) { queryState.value = it }
        Spacer(Modifier.height(8.dp))
        // With a blank query, only a hint is shown, and the passed hit lists are not drawn at all.
        if (query.isBlank()) {
            Text("输入关键词后在本面板查看，不跳转页面；知识正文仍按授权范围展示。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
        } else {
            // The results are capped at 420 dp tall and scroll inside that height, so a long list
            // does not push the sheet past half the screen.
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (knowledgeHits.isEmpty() && recordHits.isEmpty()) {
                    Text("没有匹配内容；未授权知识仅按标题与出处命中。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                }
                // The index in each `IndexedValue` is ignored, and only the item is drawn.
                for ((_, item) in knowledgeHits) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.jadeSoft)
                            .padding(12.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(item.title, modifier = Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                            // The pill and body both follow `granted`. A granted item shows up to
                            // four lines of body, and an ungranted one shows only the hidden-body
                            // notice in place of its text.
                            StatusPill(if (item.granted) "授权内" else "未授权", if (item.granted) PillTone.Jade else PillTone.Gold)
                        }
                        Spacer(Modifier.height(4.dp))
                        // 未授权条目只显示标题与出处，正文隐藏
                        Text(
                            if (item.granted) item.body else "未授权：正文已隐藏，检索不绕过授权。",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 4,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(item.source, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                // History records follow the knowledge hits. Each record shows the treatment and
                // formula in up to three lines, with only the last six characters of its encounter
                // id.
                for (record in recordHits) {
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.card)
                            .padding(12.dp),
                    ) {
                        Text("${record.patientName} · ${record.syndrome}", color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "治法：${record.treatment}；方药：${record.formula}",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 3,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "就诊尾号 ${record.encounterId.takeLast(6)} · 历史医案，仅作参考",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

// Live visit screen: the send button for typed utterances, the footer with the
// confirmed-fact count and the discard action, and the helpers that save or
// discard the visit draft.
@Composable
private fun UtteranceSendButton(
    minutes: String,
    seconds: String,
    utterances: MutableState<List<String>>,
    draftState: MutableState<String>,
    inputActive: MutableState<Boolean>
) {
    // The button is enabled only when the draft has non-blank text. The click handler reads the
    // draft again at click time, not the value captured when the button was composed.
    val text = utteranceDraft(draftState)
    val enabled = text.isNotBlank()
    // Clicking appends through `addUtterance`, with `minutes` and `seconds` in the speaker and tag
    // slots. At 02:05 with the draft " 口干 ", it appends "02:05 口干". It then closes the input by
    // setting `inputActive` false, and leaves the draft text as it is.
    return TextButton(
        onClick = { addUtterance(minutes, seconds, utterances, utteranceDraft(draftState).trim()); setInputActive(inputActive, false) },
        enabled = enabled
    ) { Text("发送") }
}

/**
 * Hides the save confirmation and editing, and stops the autosave loop. Then it saves a draft
 * built from the list returned by `confirmedFacts`, which is the whole list held in `factsState`.
 * The live session is cleared only after the draft is saved, and `onFinished` runs last.
 */
private fun saveAndClose(
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    showSaveConfirm: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>,
    factsState: MutableState<List<LiveFactRecord>>
) {
    setSaveConfirmVisible(showSaveConfirm, false)
    setEditing(editing, false)
    setSessionActive(sessionActive, false)
    model.saveDraft(encounter.id, RecordDraft.from(encounter, confirmedFacts(factsState)))
    model.clearLiveSession(encounter.id)
    onFinished()
}

/**
 * The footer text and the discard action both work on the caller's state holders. The fact count
 * reads the same full list that `confirmedFacts` returns.
 */
@Composable
private fun LiveFooter(
    minutes: String,
    seconds: String,
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    factsState: MutableState<List<LiveFactRecord>>,
    discardConfirmVisible: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // `confirmed` counts facts flagged as confirmed out of the whole list. With five facts and
        // two confirmed, the footer reads "已确认事实 2/5。".
        val facts = confirmedFacts(factsState)
        val confirmed = facts.count { it.confirmed }
        val factText = if (facts.isEmpty()) "已确认事实 未记录。" else "已确认事实 $confirmed/${facts.size}。"
        Text(text = "当前计时 $minutes:$seconds，$factText", style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = "建议先保存草稿；放弃后本次未保存内容不保留。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(modifier = Modifier.height(10.dp))
        // The discard click hides the confirmation, stops the autosave, and clears the live
        // session without saving a draft, then finishes. The lambda is remembered on the model,
        // encounter and `onFinished`, so a change to any of them builds a new one.
        Text(
            text = "放弃并离开",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(model, encounter, onFinished) {
                    {
                        setDiscardConfirmVisible(discardConfirmVisible, false)
                        setSessionActive(sessionActive, false)
                        model.clearLiveSession(encounter.id)
                        onFinished()
                    }
                })
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = DoctorPalette.risk,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Does the same as the discard action, but saves a draft from the full fact list before the live
 * session is cleared. If the clear ran first, the unsaved live state would be gone before the
 * draft was written.
 */
private fun keepDraftAndClose(
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    discardConfirmVisible: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>,
    factsState: MutableState<List<LiveFactRecord>>
) {
    setDiscardConfirmVisible(discardConfirmVisible, false)
    setSessionActive(sessionActive, false)
    model.saveDraft(encounter.id, RecordDraft.from(encounter, confirmedFacts(factsState)))
    model.clearLiveSession(encounter.id)
    onFinished()
}

/**
 * Each setter assigns `.value` or `.intValue` on the holder it is given. Because a state is
 * assigned rather than a list changed in place, Compose recomposes the readers of that state.
 */
private fun setUtterances(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun visitTab(state: MutableIntState): Int = state.intValue
private fun setVisitTab(state: MutableIntState, value: Int) { state.intValue = value }
private fun factsOf(state: MutableState<List<LiveFactRecord>>): List<LiveFactRecord> = state.value
private fun notesOf(state: MutableState<List<String>>): List<String> = state.value
private fun setNoteDraft(state: MutableState<String>, value: String) { state.value = value }
private fun setNoteDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun utteranceDraft(state: MutableState<String>): String = state.value
private fun setInputActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSaveConfirmVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSessionActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Despite its name, `confirmedFacts` returns the whole list held in the state, both confirmed and
 * unconfirmed facts.
 */
private fun confirmedFacts(state: MutableState<List<LiveFactRecord>>): List<LiveFactRecord> = state.value
private fun setDiscardConfirmVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 患者与就诊日期，以及转写与补记两个输入框。 */
@Composable
private fun liveVisitInput(
    patientName: String,
    visitDate: String,
    transcript: MutableState<String>,
    draft: MutableState<String>,
) {
    // Shows the patient name with the visit date (the caller passes `encounter.day`) above two
    // multi-line fields. Each field writes straight back to the state holder it was given.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("$patientName · $visitDate", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
        DoctorField("转写", transcript.value, singleLine = false, onValueChange = { transcript.value = it })
        DoctorField("补记", draft.value, singleLine = false, onValueChange = { draft.value = it })
    }
}
