package com.vellatra.doctor.ui.feature.visit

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
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.mutableStateOf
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
import com.vellatra.doctor.core.design.TagPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.LiveFactRecord
import com.vellatra.doctor.data.LiveSessionSnapshot

import kotlinx.coroutines.delay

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
    onAction2: () -> Unit = {},
    onAction3: () -> Unit = {},
    onAction4: () -> Unit = {},
    onAction5: () -> Unit = {},
    onAction6: () -> Unit = {},
    onAction7: () -> Unit = {},
    onAction8: () -> Unit = {},
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.find { it.id == encounterId }
    val session = state.session
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("静默侍诊", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // Apprentices get this read-only stub and return before any timer, autosave or session loading
    // starts.
    if (session?.role == DoctorRole.APPRENTICE) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("静默侍诊", onBack = onBack)
            SectionCard(Modifier.padding(16.dp)) { Text("仅可查看本次就诊。") }
        }
        return
    }
    // Loaded once per encounter id. A stored session restores the timer, running flag, facts and
    // transcripts; without one the visit starts fresh.
    val savedSession = remember(encounter.id) { vm.loadLiveSession(encounter.id) }
    // With no stored session, recording starts running at once.
    var running by rememberSaveable { mutableStateOf(savedSession?.running ?: true) }
    var seconds by rememberSaveable { mutableIntStateOf(savedSession?.seconds ?: 0) }
    // Plain remember, not saveable: after recreation this is true again, so autosave resumes.
    var sessionActive by remember { mutableStateOf(true) }
    var endConfirmOpen by remember { mutableStateOf(false) }
    var leaveConfirmOpen by remember { mutableStateOf(false) }
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Always enabled, so system back never leaves directly. It only opens the leave confirmation.
    BackHandler(enabled = true) { leaveConfirmOpen = true }
    // Initial facts: every key issue becomes "f-<index>" with only the first granted, plus the
    // first finding of each four-exam entry as "e-<kind>-0", never granted. For example, 3 key
    // issues and 2 exams give 5 facts, and only f-0 appears under key facts.
    val facts = rememberSaveable(encounter.id, saver = LiveFactsSaver) {
        mutableStateOf(savedSession?.facts ?: encounter.keyIssues.mapIndexed { index, text ->
            LiveFactRecord("f-$index", text, "问诊转写", index == 0)
        } + encounter.fourExam.flatMap { exam ->
            exam.findings.take(1).mapIndexed { index, text ->
                LiveFactRecord("e-${exam.kind}-$index", "${exam.kind}：$text", exam.kind, false)
            }
        })
    }
    val utterances = rememberSaveable(encounter.id, saver = UtterancesSaver) {
        mutableStateOf(savedSession?.utterances ?: emptyList())
    }
    var manualOpen by remember { mutableStateOf(false) }
    var manualText by remember { mutableStateOf("") }
    var searchOpen by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }

    // Visit timer: ticks once a second while recording runs.
    LaunchedEffect(running) {
        while (running) {
            delay(1_000)
            seconds += 1
        }
    }
    // rememberUpdatedState lets the autosave loop, started once per encounter, read the newest
    // timer, facts and transcripts without restarting.
    val snapshot by rememberUpdatedState(
        LiveSessionSnapshot(encounter.id, running, seconds, facts.value, utterances.value),
    )
    // Persists the latest session every two seconds while it is active.
    LaunchedEffect(encounter.id) {
        while (sessionActive) {
            vm.saveLiveSession(snapshot)
            delay(2_000)
        }
    }

    // Minutes are not wrapped at an hour: 125 s shows "02:05" and 3725 s shows "62:05".
    val elapsedMinutes = "%02d".format(seconds / 60)
    val elapsedSeconds = "%02d".format(seconds % 60)
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "静默侍诊",
            "${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}",
            onBack,
            trailing = {
                IconButton(onClick = { searchOpen = true }) { Text("搜") }
            },
        )
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Section("实时侍诊") {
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
                    GhostButton("语音", Modifier.weight(1f)) { onOpenVoice() }
                    GhostButton("资料", Modifier.weight(1f)) { onAction2() }
                    GhostButton("记录", Modifier.weight(1f)) { manualOpen = true }
                }
            }
            item {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
                    GhostButton("关键事实", Modifier.weight(1f)) { selectedTab = 0 }
                    GhostButton("语音转写", Modifier.weight(1f)) { selectedTab = 1 }
                }
            }
            if (selectedTab == 0) {
                item {
                    Section("关键事实") {
                        // Only granted facts are listed. The rest stay in the saved list and are
                        // never displayed here.
                        val grantedFacts = facts.value.filter { it.granted }
                        if (grantedFacts.isEmpty()) {
                            Text("尚未抽取关键信息。", color = DoctorPalette.inkFaint)
                        } else grantedFacts.forEachIndexed { index, fact ->
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 7.dp),
                                verticalArrangement = Arrangement.spacedBy(5.dp),
                            ) {
                                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                                    if (fact.manual) TagPill("手记") else TagPill(fact.category)
                                    Text(
                                        "删除",
                                        color = DoctorPalette.inkFaint,
                                        fontSize = 12.sp,
                                        modifier = Modifier.clickable {
                                            // Removes by id from the full list, so every fact
                                            // sharing that id goes, granted or not.
                                            facts.value = facts.value.filterNot { it.id == fact.id }
                                        },
                                    )
                                }
                                Text(fact.content, color = DoctorPalette.ink)
                            }
                            // Dividers go between entries only, never after the last one.
                            if (index < grantedFacts.lastIndex) {
                                HorizontalDivider(color = DoctorPalette.borderSoft)
                            }
                        }
                    }
                }
            } else {
                item {
                    Section("语音转写") {
                        if (utterances.value.isEmpty()) {
                            Text(
                                "尚未收到转写内容。",
                                color = DoctorPalette.inkFaint,
                            )
                        } else {
                            utterances.value.forEach { utterance ->
                                Text(
                                    utterance,
                                    color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }
            }
        }
        Box(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            PrimaryButton("结束侍诊，保存草稿") {
                endConfirmOpen = true
            }
        }
    }
    if (manualOpen) {
        SecureAlertDialog(
            onDismissRequest = { manualOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    val text = manualText.trim()
                    if (text.isNotEmpty()) {
                        // Manual notes go into the transcript list, stamped with the elapsed time,
                        // e.g. "[02:05] text". Blank input adds nothing but still clears the
                        // field.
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
    if (endConfirmOpen) {
        SecureAlertDialog(
            onDismissRequest = { endConfirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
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
        // Recomputed on every recomposition of the open sheet. A blank or whitespace-only query
        // yields no results.
        val query = searchQuery.trim()
        val results = if (query.isBlank()) emptyList() else {
            // Title and source always match. Body and note are searched only for granted items.
            // Matching ignores case, and at most 5 items are kept.
            state.knowledge.withIndex().filter { (_, item) ->
                item.title.contains(query, true) ||
                    item.source.contains(query, true) ||
                    (item.granted && (item.body.contains(query, true) || item.note.contains(query, true)))
            }.take(5)
        }
        // Matches ignore case across patient name, syndrome, treatment, formula and encounter id,
        // keeping the first 5 records.
        val history = if (query.isBlank()) emptyList() else {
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
                // Also shown for a blank query, since both lists are then empty.
                if (results.isEmpty() && history.isEmpty()) {
                    Text(
                        "没有匹配内容。",
                        color = DoctorPalette.inkFaint,
                    )
                } else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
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
