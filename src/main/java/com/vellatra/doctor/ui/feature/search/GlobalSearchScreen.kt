/*
 * Renders a single search page that matches one trimmed query against the patients, visit records,
 * prescriptions and knowledge items in vm.state, against clinical tools loaded once from
 * ClinicalToolArchive, and against a knowledge index queried through KnowledgeIndexArchive. Local
 * matches are recomputed on every recomposition, while the index and tool lists live in remembered
 * state filled by LaunchedEffect blocks. Typed text and picked voice commands both end up in
 * query. runCommand also strips command words with commandTarget and navigates directly when
 * exactly one item matches. Queries that lead to an opened result are kept as a recent list of up
 * to eight, persisted in SecurePrefs under "recent".
 */
package com.vellatra.doctor.ui.feature.search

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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.security.SecurePrefs
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ClinicalTool
import com.vellatra.doctor.data.ClinicalToolArchive
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.KnowledgeIndexArchive
import com.vellatra.doctor.data.KnowledgeIndexEntry
import com.vellatra.doctor.data.KnowledgeKind
import com.vellatra.doctor.data.Patient
import com.vellatra.doctor.data.Prescription
import com.vellatra.doctor.data.VisitRecord
import com.vellatra.doctor.data.isToday
import kotlinx.coroutines.delay

/**
 * Navigation is left entirely to the callbacks; the screen only decides which one to call and with
 * which id, index or title. The optional callbacks default to no-ops, so index, tool and
 * knowledge-item rows do nothing when a caller omits them.
 */
@Composable
fun GlobalSearchScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenPatient: (String) -> Unit,
    onOpenRecord: (String) -> Unit,
    onOpenPrescriptions: () -> Unit,
    onOpenKnowledge: (Int) -> Unit,
    onStartEncounter: (Encounter) -> Unit,
    onOpenPatients: () -> Unit,
    onOpenCase: (String) -> Unit = {},
    onOpenClassic: (String) -> Unit = {},
    onOpenKnowledgeItem: (kind: Int, tab: Int, query: String) -> Unit = { _, _, _ -> },
    onOpenTool: (String) -> Unit = {},
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Only query uses rememberSaveable, so it survives configuration changes while feedback, the
    // dialog flag and the loaded index and tool lists start empty again.
    var query by rememberSaveable { mutableStateOf("") }
    var voice by remember { mutableStateOf(false) }
    var feedback by remember { mutableStateOf<String?>(null) }
    var index by remember { mutableStateOf<List<KnowledgeIndexEntry>>(emptyList()) }
    var indexLoading by remember { mutableStateOf(false) }
    var clinicalTools by remember { mutableStateOf<List<ClinicalTool>>(emptyList()) }
    val prefs = remember { SecurePrefs.open(context.applicationContext, "doctor_search") }
    // The stored value is one newline-joined string; splitting, trimming and dropping blanks turns
    // a missing or empty value into an empty list.
    var recent by remember {
        mutableStateOf(
            (prefs.getString("recent", "") ?: "").split("\n").map { it.trim() }.filter { it.isNotBlank() },
        )
    }

    // Every group below filters on this trimmed copy, so leading or trailing spaces never change
    // the results.
    val q = query.trim()
    val patients = if (q.isBlank()) emptyList() else searchPatients(state, q)
    val records = if (q.isBlank()) emptyList() else state.records.filter { it.matches(q) }
    val prescriptions = if (q.isBlank()) emptyList() else state.prescriptions.filter { it.matches(q) }
    // withIndex keeps each item's position in state.knowledge, because onOpenKnowledge and the row
    // keys take that index rather than an id.
    val knowledge = if (q.isBlank()) emptyList()
    else state.knowledge.withIndex().filter {
        // Body and note are searched only when the item is granted; otherwise only title and
        // source can match.
        it.value.title.contains(q, true) || it.value.source.contains(q, true) || (it.value.granted && (it.value.body.contains(q, true) || it.value.note.contains(q, true)))
    }
    // The query is lowercased before a case-sensitive contains on searchText, and at most eight
    // tools are kept.
    val toolHits = if (q.isBlank()) emptyList()
    else clinicalTools.filter { it.searchText.contains(q.lowercase()) }.take(8)
    // The total counts every index entry, including any whose type is not one of the five groups
    // rendered below.
    val total = patients.size + records.size + prescriptions.size + knowledge.size + index.size + toolHits.size

    // 只在 query 变化时查库
    LaunchedEffect(q) {
        // A blank query clears the index at once and skips both the delay and the archive call.
        if (q.isBlank()) { index = emptyList(); indexLoading = false; return@LaunchedEffect }
        indexLoading = true
        // LaunchedEffect cancels the previous coroutine whenever q changes, so typing "失眠" quickly
        // cancels the run for "失" during this delay, and only the last value reaches the search.
        delay(200) // debounce：连续输入只跑最后一次查询
        // Any exception from the archive yields an empty list, so a failed lookup looks the same
        // as no index hits.
        index = try { KnowledgeIndexArchive.search(context, q) } catch (e: Exception) { emptyList() }
        indexLoading = false
    }
    // 临床工具一次性加载
    LaunchedEffect(Unit) { clinicalTools = runCatching { ClinicalToolArchive.load(context).tools }.getOrDefault(emptyList()) }

    // Moves the value to the front, drops its older copy and keeps eight entries. For example,
    // with a list of a…h, noting "c" gives c,a,b,d,e,f,g,h, and noting a new "x" drops h.
    fun noteRecent(value: String) {
        if (value.isBlank()) return
        val next = (listOf(value) + recent.filter { it != value }).take(8)
        recent = next; prefs.edit().putString("recent", next.joinToString("\n")).apply()
    }

    // Patients are derived from encounters, so opening one means opening an encounter id;
    // onOpenPatients is only a fallback when no encounter is found.
    fun openPatient(patient: Patient) {
        noteRecent(query.trim())
        val encounter = latestEncounter(state, patient)
        if (encounter != null) onOpenPatient(encounter.id) else onOpenPatients()
    }

    // Before dispatching on type, this records the trimmed query, so even an entry of an
    // unrecognised type is noted as recent.
    fun openIndexEntry(entry: KnowledgeIndexEntry) {
        noteRecent(q)
        // A trailing ellipsis is stripped so the title can be passed on as a lookup string.
        val title = entry.title.removeSuffix("…")
        // The two integers passed to onOpenKnowledgeItem are fixed per type. For teaching entries
        // only the text after " · " is passed; substringAfter returns the whole title when that
        // separator is absent.
        when (entry.type) {
            "case" -> onOpenCase(entry.id)
            "classic" -> onOpenClassic(title)
            "formula" -> onOpenKnowledgeItem(2, 0, title)
            "herb" -> onOpenKnowledgeItem(2, 1, title)
            "teaching" -> onOpenKnowledgeItem(3, 0, title.substringAfter(" · "))
        }
    }

    // 语音指令与输入框走同一套解析：去掉指令词后得到检索目标，按指令类型定位。
    fun runCommand(raw: String) {
        // For example, "开始接诊 某某" becomes "某某" and "查经典 失眠" becomes "失眠". Branch selection below
        // still tests the untouched raw text.
        val target = commandTarget(raw)
        // Closing the dialog happens before the blank check, so a command that strips down to
        // nothing still dismisses it.
        voice = false
        if (target.isBlank()) return
        // Setting query makes the result list show every match, which is what remains on screen
        // when a branch finds several items and does not navigate.
        query = target; feedback = null
        // Branch order matters because only the first matching keyword is acted on. A command
        // containing both "接诊" and "医案" starts an encounter, and text with no keyword falls
        // through to the patient lookup.
        when {
            raw.contains("接诊") -> {
                // Matches by patient name or encounter id. The sort puts today's encounters first
                // while keeping the original order among ties, and the first one is started.
                val match = state.encounters.filter { it.patient.name.contains(target, true) || it.id.contains(target, true) }
                    .sortedByDescending { it.isToday() }
                    .firstOrNull()
                if (match != null) {
                    onStartEncounter(match)
                } else {
                    feedback = "没有找到「$target」的可接诊记录。"
                }
            }
            raw.contains("医案") -> {
                // Exactly one match opens it, and none sets feedback; two or more leave only the
                // query-driven list.
                val matches = state.records.filter { it.matches(target) }
                if (matches.size == 1) {
                    onOpenRecord(matches.first().id)
                } else if (matches.isEmpty()) {
                    feedback = "没有找到与「$target」相关的医案。"
                }
            }
            raw.contains("经典") || raw.contains("知识") -> {
                // When the command contains "经典", only CLASSIC items qualify; with "知识" alone any
                // kind does. The text test mirrors the granted rule used for the list above.
                val matches = state.knowledge.withIndex().filter {
                    (!raw.contains("经典") || it.value.kind == KnowledgeKind.CLASSIC) &&
                        (it.value.title.contains(target, true) || it.value.source.contains(target, true) || (it.value.granted && (it.value.body.contains(target, true) || it.value.note.contains(target, true))))
                }
                if (matches.size == 1) {
                    onOpenKnowledge(matches.first().index)
                } else if (matches.isEmpty()) {
                    feedback = "没有找到与「$target」相关的知识条目。"
                }
            }
            // This branch never navigates; it only reports when no prescription matches, and
            // otherwise relies on the prescription group shown for the new query.
            raw.contains("处方") -> {
                if (state.prescriptions.none { it.matches(target) }) {
                    feedback = "没有找到与「$target」相关的处方。"
                }
            }
            else -> {
                // Any command without a keyword is treated as a patient name or id. A single hit
                // goes through openPatient, so the query is also noted as recent.
                val matches = searchPatients(state, target)
                if (matches.size == 1) {
                    openPatient(matches.first())
                } else if (matches.isEmpty()) {
                    feedback = "没有找到「$target」的患者。"
                }
            }
        }
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("全局搜索", "患者 / 医案 / 处方 / 知识 / 临床工具", onBack, trailing = {
            IconButton(onClick = { voice = true }) { Icon(Icons.Default.Mic, null) }
        })

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                DoctorField(
                    "搜索患者 / 医案 / 处方 / 知识 / 临床工具",
                    query,
                    onValueChange = { query = it; feedback = null },
                    placeholder = "姓名 / 就诊号 / 处方号 / 证型 / 方剂 / BMI / PHQ-9",
                )
            }

            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count shown is the total computed above, so index entries still loading
                    // are not included yet.
                    Text(
                        if (q.isBlank()) "输入关键词，或使用语音指令" else "共 $total 条结果",
                        Modifier.weight(1f),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "语音指令",
                        color = DoctorPalette.jade,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable { voice = true },
                    )
                }
            }

            feedback?.let { message ->
                item {
                    Text(
                        message,
                        color = DoctorPalette.gold,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.goldSoft).padding(12.dp),
                    )
                }
            }

            // Recent searches appear only while the box is blank; picking a chip only refills
            // query, and the clear action empties both the list and the stored value.
            if (q.isBlank() && recent.isNotEmpty()) {
                item {
                    SectionCard(
                        title = "最近搜索",
                        trailing = {
                            Text("清除", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelMedium, modifier = Modifier.clickable { recent = emptyList(); prefs.edit().remove("recent").apply() })
                        },
                    ) {
                        TemplateChipRow(recent, label = "点击回填检索词", onPick = { query = it })
                    }
                }
            }

            // With a blank query the introductory empty state is shown. The "no results" state
            // waits until indexLoading is false, so it does not flash while the index query is
            // still pending.
            if (q.isBlank()) {
                item {
                    SectionCard {
                        EmptyState(
                            Icons.Default.Search,
                            "一次检索，全库定位",
                            "支持患者姓名、就诊号、医案证型/治法/方药、处方号/药味；也可搜公版医案、典籍、方剂、中药、教学篇目与临床工具（如 BMI、eGFR、PHQ-9）。",
                            actionLabel = "试试搜「失眠」",
                            onAction = { query = "失眠" },
                        )
                    }
                }
            } else if (total == 0 && !indexLoading) {
                item {
                    SectionCard {
                        EmptyState(
                            Icons.Default.Search,
                            "没有匹配结果",
                            "可尝试姓名、就诊号、处方号、证型或古籍篇名；知识索引只覆盖标题、出处与首段摘录。",
                            actionLabel = "清除关键词",
                            onAction = { query = "" },
                        )
                    }
                }
            }

            if (patients.isNotEmpty()) {
                item { GroupHeader("患者", patients.size) }
                // Each group prefixes its keys ("p-", "r-", "rx-", "tool-", "k-", "idx-"), so
                // equal ids in different groups do not collide, as LazyColumn requires unique
                // keys.
                items(patients, key = { "p-${it.id}" }) { patient ->
                    SectionCard(Modifier.clickable { openPatient(patient) }) {
                        Text(patient.name, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        Text(patient.id, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            if (records.isNotEmpty()) {
                item { GroupHeader("医案", records.size) }
                items(records, key = { "r-${it.id}" }) { record ->
                    SectionCard(Modifier.clickable { noteRecent(q); onOpenRecord(record.id) }) {
                        Text(record.patientName, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        Text(record.syndrome, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            if (prescriptions.isNotEmpty()) {
                item { GroupHeader("处方", prescriptions.size) }
                items(prescriptions, key = { "rx-${it.id}" }) { prescription ->
                    SectionCard(Modifier.clickable { noteRecent(q); onOpenPrescriptions() }) {
                        Text(prescription.patientName, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        Text(prescription.id, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            if (toolHits.isNotEmpty()) {
                item { GroupHeader("临床工具", toolHits.size) }
                items(toolHits, key = { "tool-${it.id}" }) { tool ->
                    SectionCard(Modifier.clickable { noteRecent(q); onOpenTool(tool.id) }) {
                        Text(tool.id, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
            if (knowledge.isNotEmpty()) {
                item { GroupHeader("知识", knowledge.size) }
                items(knowledge, key = { "k-${it.index}" }) { entry ->
                    SectionCard(Modifier.clickable { noteRecent(q); onOpenKnowledge(entry.index) }) {
                        Text(entry.value.title, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        Text(entry.value.source, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // Index hits are grouped in this fixed type order, and entries of any other type are
            // counted in total but never shown. Each header takes its label from the first row's
            // typeLabel plus "库".
            listOf("case", "classic", "formula", "herb", "teaching").forEach { type ->
                val rows = index.filter { it.type == type }
                if (rows.isNotEmpty()) {
                    item { GroupHeader(rows.first().typeLabel + "库", rows.size) }
                    // The key combines type and id, since the same id may occur under different
                    // index types.
                    items(rows, key = { "idx-${it.type}-${it.id}" }) { entry ->
                        SectionCard(Modifier.clickable { openIndexEntry(entry) }) {
                            Text(entry.title, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        }
                    }
                }
            }
            // This line appears below any results already shown, so local groups render
            // immediately while the index query runs.
            if (indexLoading) item {
                Text("正在检索知识库…", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // The end marker is shown whenever total is positive, including while the index is
            // still loading.
            if (q.isNotBlank() && total > 0) item {
                Text("没有更多结果了", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // Picking an example calls runCommand, which clears voice and so closes this dialog; the close
    // button and dismissal clear it directly.
    if (voice) {
        VoiceCommandDialog(onDismiss = { voice = false }, onCommand = { runCommand(it) })
    }
}

/**
 * Draws a group title followed by its count in a neutral pill.
 */
@Composable
private fun GroupHeader(title: String, count: Int) {
    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.size(6.dp))
        StatusPill(count.toString(), PillTone.Neutral)
    }
}

/**
 * distinctBy keeps the first encounter's copy of each patient id, so one patient with several
 * encounters appears once.
 */
private fun searchPatients(state: DoctorState, query: String): List<Patient> {
    return state.encounters.map { it.patient }.distinctBy { it.id }
        .filter { it.name.contains(query, true) || it.id.contains(query, true) }
}

/**
 * Despite the name, the only ordering is today's encounters before others, with ties kept in state
 * order; null means the patient has no encounter.
 */
private fun latestEncounter(state: DoctorState, patient: Patient): Encounter? {
    return state.encounters.filter { it.patient.id == patient.id }.sortedByDescending { it.isToday() }.firstOrNull()
}

// 语音：当前构建未接入系统语音识别，给出可点选的预设指令（选中后走与输入框相同的解析管线）。
@Composable
private fun VoiceCommandDialog(onDismiss: () -> Unit, onCommand: (String) -> Unit) {
    // Each example is passed as raw text to onCommand, so it goes through commandTarget and the
    // keyword branches exactly like a spoken phrase would.
    val examples = listOf("找某位患者的医案", "开始接诊 某某", "查经典 失眠", "按姓名找患者", "查处方 某某")
    SecureAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("语音指令") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("本机未接入语音识别，可直接选择以下指令；接入后同一解析器将处理识别文本。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                examples.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.jadeSoft).clickable { onCommand(item) }.padding(horizontal = 12.dp, vertical = 10.dp),
                    ) { Icon(Icons.Default.Mic, null, Modifier.size(16.dp), DoctorPalette.jade); Spacer(Modifier.size(8.dp)); Text(item, color = DoctorPalette.jade, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/**
 * Every listed word is removed wherever it occurs, in list order, and then the result is trimmed.
 * Longer phrases come before their shorter forms, so "的医案" goes before "医案" would leave "的"
 * behind: "找某位患者的医案" becomes "找某位患者", then "找某位", then "某位".
 */
private fun commandTarget(raw: String): String {
    return listOf("的医案", "医案", "开始接诊", "接诊", "查经典", "经典", "查知识", "知识", "查处方", "处方", "患者", "帮我", "找")
        .fold(raw) { text, word -> text.replace(word, "") }.trim()
}

/**
 * A visit record matches when any of these six fields contains the query, ignoring case.
 */
private fun VisitRecord.matches(query: String) = listOf(patientName, syndrome, treatment, formula, encounterId, doctorName).any { it.contains(query, true) }
/**
 * Besides the header fields, a prescription also matches when any item name contains the query, so
 * a search for one herb finds every prescription that uses it.
 */
private fun Prescription.matches(query: String) = patientName.contains(query, true) || id.contains(query, true) || encounterId.contains(query, true) || doctorName.contains(query, true) || items.any { it.name.contains(query, true) }
