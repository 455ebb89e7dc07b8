/*
 * Renders one patient's profile from the shared view-model state. It resolves an encounter from
 * the route id, then derives that patient's visits, records and newest prescription, and shows
 * them under four tabs picked with a segmented control. The follow-up outcome is loaded once per
 * encounter id on the IO dispatcher, and a loaded flag keeps "still loading" apart from "no
 * report". The medication and herb checklists start from the encounter and the latest
 * prescription, and edits to them live only in local Compose state. Navigation leaves through the
 * callbacks, which get the encounter id or the patient id depending on the entry.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.KeyValue
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 西药/既往用药一行（本页核对用，不写入医案）。 */
internal data class MedicationLine(val name: String, val usage: String)

/** 中药一味（取自最近处方，本页核对用）。 */
internal data class TcmHerbLine(val name: String, val dose: String)

/**
 * 患者档案：概览 / 证据 / 方案 / 记录。路由 id 可以是就诊号或患者号；按就诊号找不到时取该患者的第一条就诊。
 * 各入口按就诊号打开，共享资料与作战仪表按患者号打开。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PatientDetailScreen(
    model: DoctorViewModel,
    patientId: String,
    onBack: () -> Unit,
    onOpenAssess: (Encounter) -> Unit,
    onOpenCapture: (String) -> Unit,
    onOpenAgent: (String) -> Unit,
    onOpenConsent: (String) -> Unit,
    onOpenPulse: (String) -> Unit,
    onOpenState: (String) -> Unit,
    onOpenPlan: (String) -> Unit,
    onOpenSafety: (String) -> Unit,
    onOpenHdeb: (String) -> Unit,
    onOpenGraph: (String) -> Unit,
    onOpenMemory: (String) -> Unit,
    onOpenReason: (String) -> Unit,
    onOpenTracking: (String) -> Unit,
    onOpenTwin: (String) -> Unit,
    onOpenShared: (String) -> Unit,
    onOpenExamEditor: (String) -> Unit,
    onOpenTaskPlan: (String) -> Unit,
    onOpenSteady: (String) -> Unit,
    onOpenRecords: () -> Unit,
    onOpenInstrument: (String) -> Unit,
) {
    /**
     * Collecting the state flow makes the whole screen recompose when encounters, records or
     * prescriptions change.
     */
    val state by model.state.collectAsState()
    /**
     * An exact encounter-id match is tried first, then the first encounter in list order whose
     * patient id matches. A route id "P1" that is no encounter id therefore opens P1's first
     * listed encounter, and an id that matches both kinds resolves as an encounter.
     */
    val encounter = state.encounters.firstOrNull { it.id == patientId }
        ?: state.encounters.firstOrNull { it.patient.id == patientId }
    /**
     * With nothing resolved, only the bar and a notice are drawn, and the return skips every
     * remember and effect below.
     */
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("患者档案", onBack = onBack)
            Text("患者不存在或不在当前授权范围内。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    val patient = encounter.patient
    /**
     * The tab index survives configuration changes. Index 3, and any value other than 0 to 2,
     * falls into the records branch.
     */
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // null = 全部就诊状态。
    var statusFilter by rememberSaveable { mutableStateOf<EncounterStatus?>(null) }
    /**
     * The list includes the resolved encounter itself, so its size is the visit count in the top
     * bar and the visits pill.
     */
    val visits = state.encounters.filter { it.patient.id == patient.id }
    val records = state.records.filter { it.patientId == patient.id }
    /**
     * This is null when the patient has no prescriptions. Otherwise it is the prescription that is
     * greatest by signedAt's own ordering.
     */
    val latestRx = state.prescriptions.filter { it.patientId == patient.id }.maxByOrNull { it.signedAt }
    /**
     * Both values are keyed on the encounter id, so switching encounters resets them to "not
     * loaded, no outcome" before the effect runs again.
     */
    var outcome by remember(encounter.id) { mutableStateOf<RemoteClinicalApi.RemoteOutcome?>(null) }
    var outcomeLoaded by remember(encounter.id) { mutableStateOf(false) }
    /**
     * The effect restarts and cancels the earlier load whenever the encounter id changes. The flag
     * is set only after the call returns, so if the call throws, the section keeps showing the
     * loading text.
     */
    LaunchedEffect(encounter.id) {
        outcome = withContext(Dispatchers.IO) { patientDetailLoadOutcome(model, encounter.id) }
        outcomeLoaded = true
    }
    // 本页核对清单：从就诊用药与最近处方带入，增删只在本页。
    var medLines by remember(encounter.id) {
        // Seed entries are split on the full-width semicolon, ASCII semicolon, newline and the
        // enumeration comma, then trimmed, and blanks are dropped. The name is the text before the
        // first space and the usage is the rest, or empty if there is no space. For example, "阿司匹林
        // 100mg 每日一次；二甲双胍" becomes ("阿司匹林", "100mg 每日一次") and ("二甲双胍", ""). Edits are kept until
        // the encounter id changes but are not saveable.
        mutableStateOf(
            encounter.medication.split('；', ';', '\n', '、').map { it.trim() }.filter { it.isNotBlank() }
                .map { MedicationLine(it.substringBefore(' '), it.substringAfter(' ', "")) },
        )
    }
    /**
     * Keyed on the prescription id, so a newer prescription replaces local removals. A null
     * prescription yields an empty list.
     */
    var herbLines by remember(latestRx?.id) {
        mutableStateOf(latestRx?.items.orEmpty().map { TcmHerbLine(it.name, it.dose) })
    }
    /**
     * The draft is not keyed, so typed text stays when the encounter changes while the screen
     * remains composed.
     */
    var medDraft by remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("患者档案", "${patient.name} · 就诊 ${visits.size} 次", onBack = onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    with(EncounterHeader(encounter)) { invoke() }
                }
                Spacer(Modifier.height(6.dp))
                Text(encounter.reason, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                PrimaryButton("进入接诊", onClick = { onOpenAssess(encounter) })
            }
            // The pill index maps straight onto the when branches below: 0 overview, 1 evidence, 2
            // plan, anything else records.
            SegmentedPills(listOf("概览", "证据", "方案", "记录"), tab, onSelect = { tab = it })
            when (tab) {
                0 -> {
                    SectionCard(title = "就诊记录", trailing = { StatusPill("${visits.size} 次", PillTone.Neutral) }) {
                        // A null entry is prepended as the "all" choice. The highlighted label is
                        // whichever entry equals the current filter.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            (listOf<EncounterStatus?>(null) + EncounterStatus.entries).forEach { st ->
                                Text(
                                    st?.label ?: "全部",
                                    color = if (statusFilter == st) DoctorPalette.jade else DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.clickable { statusFilter = st }.padding(4.dp),
                                )
                            }
                        }
                        // A null filter shows every visit; otherwise only visits with exactly that
                        // status.
                        visits.filter { statusFilter == null || it.status == statusFilter }.forEach { v ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${v.day} ${v.slot} · ${v.reason}", Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                StatusPill(v.status.label, PillTone.Neutral)
                            }
                        }
                    }
                    SectionCard(title = "病史") {
                        KeyLine("主诉", encounter.chiefComplaint)
                        KeyLine("现病史", encounter.presentIllness)
                        KeyLine("既往史", encounter.pastHistory)
                    }
                    SectionCard(title = "诊后结局回报", trailing = selfReportPill) {
                        // Copying the delegated var into a local lets the else branch smart-cast
                        // it to non-null.
                        val o = outcome
                        // Order matters here. The loaded check must come first, or an unfinished
                        // load would read as "no report".
                        when {
                            !outcomeLoaded -> Text("正在读取…", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                            o == null -> Text("患者尚未回报诊后结局。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                            else -> {
                                Text("结局评分 ${o.outcomeScore} · ${o.outcomeNote}", color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                if (o.adverseReaction) Text("不良反应：${o.adverseDetail}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                                if (o.redFlag) Text("红旗：请线下就诊核实。", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                                // Keeps the first 16 characters and swaps T for a space, so an
                                // ISO-style "YYYY-MM-DDTHH:MM:SS" shows as "YYYY-MM-DD HH:MM".
                                Text("回报于 ${o.reportedAt.take(16).replace("T", " ")}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    ExternalReportsSection(model, patient.id)
                    SectionCard(title = "用药核对", trailing = { StatusPill("本页核对 · 不写入医案", PillTone.Neutral) }) {
                        if (medLines.isEmpty()) Text("未记录在用药物。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        // List minus an element drops its first equal occurrence. Since lines are
                        // data classes, removing the second of two identical lines removes the
                        // first, which looks the same.
                        medLines.forEach { line ->
                            LineRow("${line.name} ${line.usage}") { medLines = medLines - line }
                        }
                        DoctorField("补充在用药物", medDraft, placeholder = "如：二甲双胍 0.5g 每日两次") { medDraft = it }
                        GhostButton("加入") {
                            // Blank drafts are ignored. The draft is split only at its first
                            // space, not on separators, so "a；b" is added as one line.
                            if (medDraft.isNotBlank()) {
                                val t = medDraft.trim()
                                medLines = medLines + MedicationLine(t.substringBefore(' '), t.substringAfter(' ', ""))
                                medDraft = ""
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("最近处方中药", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        if (herbLines.isEmpty()) Text("暂无处方。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        // Removal follows the same first-equal-occurrence rule as the medication
                        // list.
                        herbLines.forEach { h -> LineRow("${h.name} ${h.dose}") { herbLines = herbLines - h } }
                    }
                }
                1 -> {
                    SectionCard(title = "四诊", trailing = evidencePill) {
                        if (encounter.fourExam.isEmpty()) Text("四诊未录入。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        // An exam kind with no findings joins to an empty string and shows "未采集".
                        // Because of that fallback, KeyLine never hides these rows.
                        encounter.fourExam.forEach { KeyLine(it.kind, it.findings.joinToString("、").ifBlank { "未采集" }) }
                        // Each entry shows its available and total counts as "available/total",
                        // for example "3/5".
                        encounter.hdeb.forEach { KeyLine(it.label, "${it.available}/${it.total}") }
                        GhostButton("编辑四诊", onClick = { onOpenExamEditor(encounter.id) })
                    }
                    SectionCard(title = "候选辨证", trailing = candidatePill) {
                        if (encounter.candidates.isEmpty()) Text("暂无候选。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        // The counter-evidence suffix is added only when against is non-null.
                        encounter.candidates.forEach { KeyLine(it.name, it.support + (it.against?.let { a -> " · 反证：$a" } ?: "")) }
                        encounter.risks.forEach { Text("${it.level} · ${it.text}", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall) }
                        // The gap line is drawn only when at least one item is missing.
                        encounter.missing.takeIf { it.isNotEmpty() }?.let {
                            Text("缺口：${it.joinToString("、")}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    SectionCard(title = "证据视图", trailing = trendPill) {
                        // Every evidence entry gets the encounter id except shared materials,
                        // which gets the patient id.
                        EntryRow("状态向量" to { onOpenState(encounter.id) }, "HDEB" to { onOpenHdeb(encounter.id) })
                        EntryRow("脉诊" to { onOpenPulse(encounter.id) }, "知识图谱" to { onOpenGraph(encounter.id) })
                        EntryRow("既往记忆" to { onOpenMemory(encounter.id) }, "推理溯源" to { onOpenReason(encounter.id) })
                        EntryRow("数字孪生" to { onOpenTwin(encounter.id) }, "共享资料" to { onOpenShared(patient.id) })
                    }
                }
                2 -> {
                    SectionCard(title = "方案与任务") {
                        EntryRow("慢病方案" to { onOpenPlan(encounter.id) }, "任务规划" to { onOpenTaskPlan(encounter.id) })
                        EntryRow("稳态作战" to { onOpenSteady(encounter.id) }, "跟踪本" to { onOpenTracking(encounter.id) })
                        // The instrument view opens by patient id; the other five plan entries
                        // open by encounter id.
                        EntryRow("安全核对" to { onOpenSafety(encounter.id) }, "作战仪表" to { onOpenInstrument(patient.id) })
                    }
                    SectionCard(title = "采集与授权") {
                        EntryRow("资料采集" to { onOpenCapture(encounter.id) }, "智能体" to { onOpenAgent(encounter.id) })
                        EntryRow("知情同意" to { onOpenConsent(encounter.id) }, "共享资料" to { onOpenShared(patient.id) })
                    }
                }
                else -> {
                    SectionCard(title = "医案", trailing = { StatusPill("${records.size} 份", PillTone.Neutral) }) {
                        if (records.isEmpty()) Text("暂无医案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        // Each record is labelled by the first ten characters of signedAt plus its
                        // version. Blank syndrome text still shows, because the value always
                        // contains the status label.
                        records.forEach { r ->
                            KeyLine("${r.signedAt.take(10)} v${r.version}", "${r.syndrome} · ${r.status.label}")
                        }
                        GhostButton("打开医案库", onClick = onOpenRecords)
                    }
                    SectionCard(title = "附件", trailing = { StatusPill("${encounter.documents.size} 份", PillTone.Neutral) }) {
                        if (encounter.documents.isEmpty()) Text("本次就诊无附件；患者上传的原件见共享资料。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        encounter.documents.forEach { Text(it, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall) }
                        GhostButton("查看共享资料与附件", onClick = { onOpenShared(patient.id) })
                    }
                    // The hint appears when no record is SIGNED, which includes the case of no
                    // records at all.
                    if (records.none { it.status == RecordStatus.SIGNED }) {
                        Text("尚无已签医案；签署后在此可见。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyLine(label: String, value: String) {
    // Blank values draw nothing, so an empty history field leaves no row rather than an empty
    // label.
    if (value.isNotBlank()) KeyValue(label, value)
}

@Composable
private fun LineRow(text: String, onRemove: () -> Unit) {
    // The text takes the remaining width, so the remove link stays at the right edge however long
    // the line is.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        Text("移除", Modifier.clickable(onClick = onRemove).padding(6.dp), color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun EntryRow(vararg entries: Pair<String, () -> Unit>) {
    // Each entry gets an equal weight share of the row, so a single-entry call would span the full
    // width. The spacer separates consecutive rows.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        entries.forEach { (label, open) -> Column(Modifier.weight(1f)) { GhostButton(label, onClick = open) } }
    }
    Spacer(Modifier.height(6.dp))
}
