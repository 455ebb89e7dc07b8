/*
 * Renders a read-only status page for one encounter, reading everything from the view model's
 * collected `DoctorState`. It finds the encounter, an ops profile, and the instrument projection
 * for the patient. It then draws cards for the three layers, the four-exam evidence, the
 * four-domain coverage and the stage. The server projection is requested once per patient and,
 * when present in state, takes precedence over the local profile for the stage header and the
 * three-layer card. Screen-local state (read mark, dialog, chosen domains, note, error text,
 * sending flag) lives in remembered `MutableState` holders that small accessor functions read and
 * write. A supplement request flows from the gap card, which pre-fills the selection and opens the
 * dialog, to the confirm button, which rejects an empty selection or sets the sending flag and
 * launches `submitSupplement`.
 */
package com.vellatra.doctor.ui.feature.state

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellatra.doctor.data.DoctorState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsDomain
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontWeight
import com.vellatra.doctor.data.InstrumentProjection
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.data.OpsProjection

/**
 * Reads the page-local read mark; the value is never persisted, so it resets whenever the
 * remembered holder is recreated.
 */
private fun isMarkedRead(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes the read mark; both the bottom-bar ghost button and `markAndRun` set it to true, and
 * nothing shown here sets it back to false.
 */
private fun setMarkedRead(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Builds the three stat tiles from the captured count and the optional profile; a null profile
 * turns both domain tiles into a neutral "—" rather than a zero. The ready tile is Jade only at
 * four or more ready domains. For example, `readyDomainCount` 3 shows "3/4" in Gold. The gap tile
 * is Jade only when `gapDomains` is empty, so 2 gaps show "2" in Risk.
 */
@Composable
private fun FourExamStats(done: Int, encounter: Encounter, profile: OpsProfile?) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // `done` is the count of four-exam items whose `qualityTone` is not "missing", so with 4
        // items and one missing this reads "3/4".
        StatTile("$done/${encounter.fourExam.size}", "四诊已采", Modifier.weight(1f))
        // The denominator is fixed at 4, not taken from the profile's domain list, so it stays
        // "/4" however many domains the profile carries.
        StatTile(
            value = if (profile == null) "—" else "${profile.readyDomainCount}/4",
            label = if (profile == null) "四域未建立" else "四域就绪",
            modifier = Modifier.weight(1f),
            tone = if (profile == null) PillTone.Neutral
            else if (profile.readyDomainCount >= 4) PillTone.Jade else PillTone.Gold,
        )
        StatTile(
            value = if (profile == null) "—" else profile.gapDomains.size.toString(),
            label = "证据缺口",
            modifier = Modifier.weight(1f),
            tone = if (profile == null) PillTone.Neutral
            else if (profile.gapDomains.isEmpty()) PillTone.Jade else PillTone.Risk,
        )
    }
    // The disclaimer is drawn below the row even when the profile is null, so the no-score
    // statement is always on screen with the tiles.
    Spacer(Modifier.height(6.dp))
    // 显式声明：本页不显示评分，只陈述证据边界
    Text(
        "三层结论只由服务端按批准路径生成；本页不显示未经证据支持的评分。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}

/**
 * Declared on `RowScope` so it can sit in the `SectionCard` trailing slot where it is called. The
 * pill is Jade only when every item is usable. For example, 3 of 4 gives Gold. An empty four-exam
 * list gives "0/0" and, since 0 equals 0, Jade.
 */
@Composable
private fun RowScope.FourExamStatus(done: Int, encounter: Encounter) {
    StatusPill("$done/${encounter.fourExam.size} 可用",
        if (done == encounter.fourExam.size) PillTone.Jade else PillTone.Gold)
}

/** 补采单发送按钮；发送中禁用 */
@Composable
private fun SupplementSubmitButton(
    selected: MutableState<Set<String>>,
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounterId: String,
    sending: MutableState<Boolean>,
    warning: MutableState<String?>,
    noteText: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
) {
    // The click lambda is remembered against the selection holder, scope, model and encounter id
    // only. Because every holder is read through `.value` at click time, the cached lambda still
    // sees the current selection, note and sending flag.
    TextButton(
        onClick = remember(selected, scope, model, encounterId) { {
            sendSupplement(scope, selected, warning, sending, model, encounterId, noteText, dialogOpen)
        } },
        enabled = !readSending(sending),
    ) { Text(if (readSending(sending)) "发送中…" else "发送补采单") }
}

/** 领域集非空才发送；否则提示选择 */
private fun sendSupplement(
    scope: CoroutineScope,
    selected: MutableState<Set<String>>,
    warning: MutableState<String?>,
    sending: MutableState<Boolean>,
    model: DoctorViewModel,
    encounterId: String,
    noteText: MutableState<String>,
    dialogOpen: MutableState<Boolean>,
) {
    // The empty check runs before the sending flag is touched, so a rejected click leaves the
    // button enabled and only sets the warning that the page shows as a Gold banner.
    if (selected.value.isEmpty()) {
        // 本端拒绝：点发送却不选域，界面必须说出来
        warning.value = "请至少选择一项需要补采的证据"
        return
    }
    // The flag is set synchronously, before the coroutine starts, so the next recomposition
    // disables the button, the cancel button and the domain rows even before `submitSupplement`
    // begins.
    sending.value = true
    // The launch uses the screen's `rememberCoroutineScope`, so the submission is tied to the
    // screen's composition and is cancelled if the screen leaves composition.
    scope.launch {
        submitSupplement(model, encounterId, selected, noteText, sending, dialogOpen, warning)
    }
}

private fun readWarning(state: MutableState<String>): String = state.value

/**
 * Read by the confirm button, the cancel button, the dismiss handler and each domain row; together
 * these checks lock the dialog while a submission is in flight.
 */
private fun readSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** 标记已阅，再执行点击回调 */
private fun markAndRun(onClick: () -> Unit, state: MutableState<Boolean>) {
    // The read mark is written first so the callback already sees it set.
    setMarkedRead(state, true)
    // Runs the caller's navigation after the mark, so the bottom primary button both marks the
    // page and opens the plan in a single click.
    onClick()
}

/** 补采切换单个域：已选则移除，未选则加入 */
private fun toggleDomain(
    checked: Boolean,
    domain: OpsDomain,
    selected: MutableState<Set<String>>,
) {
    // `checked` is the state as last drawn, not re-read here. Starting from {"A","B"}, a row drawn
    // checked for "A" yields {"B"}, and a row drawn unchecked for "C" yields {"A","B","C"}.
    // Domains are keyed by `name`, so two gap domains sharing a name toggle together.
    selected.value = if (checked) selected.value - domain.name
    else selected.value + domain.name
}

/**
 * Supplies the current note text to the dialog's field; the field writes back through
 * `setNoteText`.
 */
private fun readDraft(state: MutableState<String>): String = state.value
private fun readShowAdvanced(state: MutableState<Boolean>): Boolean = state.value
private fun writeShowAdvanced(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Read once per dialog row during composition to decide the "已选"/"未选" prefix and colour, and the
 * result is handed to `toggleDomain` as `checked`.
 */
private fun readSelectedDomains(state: MutableState<Set<String>>): Set<String> = state.value

// Draws the three layers (overall conclusion, axis hypotheses and local issues)
// of an instrument projection.
@Composable
private fun StructuredThreeLayers(projection: InstrumentProjection) {
    // `overall` drives the first block only; the axis and local blocks below are drawn whether or
    // not the run is pending.
    val o = projection.overall
    Column(Modifier.fillMaxWidth()) {
        // While `pendingRun` is true, goal, stage, burden, evidence count and algorithm version
        // are all hidden and replaced by one Gold notice, so no partial overall values appear.
        if (o.pendingRun) {
            Text(
                "待运行算法：服务端尚未返回三层结论，本页不生成示例评分。",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Blank fields become "待确认", which `LayerValueRow` matches by exact text to colour the
            // value Gold.
            LayerValueRow("总神", "目标", o.goal.ifBlank { "待确认" })
            LayerValueRow("总神", "阶段", o.stage.ifBlank { "待确认" })
            LayerValueRow("总神", "负担", o.burden.ifBlank { "待确认" })
            Text(
                "证据 ${o.evidenceCount} 项 · 算法版本 ${o.algorithmVersion.ifBlank { "待确认" }}",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "轴神 · 待验证假设 ${projection.axis.size}",
            color = DoctorPalette.ink,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        if (projection.axis.isEmpty()) {
            Text(
                "无待验证假设；不由关联性生成默认假设。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // The heading counts every hypothesis, but only the first five rows are drawn. With 7
            // hypotheses the heading says 7 and five rows follow.
            projection.axis.take(5).forEach { h ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The tone keys on the raw `status` while the pill shows `statusLabel`.
                    // "reviewed" is Jade, "stale" or "rejected" is Neutral, and every other
                    // status, including blank or unknown, is Gold.
                    StatusPill(
                        h.statusLabel,
                        when (h.status) {
                            "reviewed" -> PillTone.Jade
                            "stale", "rejected" -> PillTone.Neutral
                            else -> PillTone.Gold
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            h.statement.ifBlank { "待补充假设正文" },
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "证据 ${h.evidenceRefs.size} · 反证 ${h.counterRefs.size} · 混杂 ${h.confounderRefs.size}",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "藏神 · 具体问题 ${projection.local.size}",
            color = DoctorPalette.ink,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        if (projection.local.isEmpty()) {
            Text(
                "暂无藏神问题；需先完成四诊与观察。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // As with the axis list, the count in the heading covers all local issues while at
            // most five are drawn.
            projection.local.take(5).forEach { l ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // The title falls back twice: `statement`, then `metric`, then "待确认". An issue
                    // with only a metric therefore shows the metric as its title.
                    Text(
                        l.statement.ifBlank { l.metric.ifBlank { "待确认" } },
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The metric is printed raw here, so a blank metric leaves the line starting
                    // with " · ".
                    Text(
                        "${l.metric} · 证据 ${l.evidenceRefs.size} 项 · ${l.conclusionStatus}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

// One layer row: a fixed-width label beside its caption and value.
@Composable
private fun LayerValueRow(label: String, unit: String, value: String) {
    // Used only for the three overall values, with the same 48dp label column as the local-profile
    // fallback rows, so both versions of the card line up.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = DoctorPalette.jade,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.width(48.dp),
        )
        // The Gold highlight below depends on the value being exactly "待确认", the substitute the
        // caller puts in for blank fields; any other placeholder text would render in the normal
        // colour.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = unit,
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // Values still awaiting confirmation are highlighted.
            Text(
                text = value,
                color = if (value == "待确认") DoctorPalette.gold else DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Entry point for the screen. The callbacks only navigate. `onOpenMainline` receives the patient
 * id, not the encounter id, and the two optional callbacks default to doing nothing.
 */
@Composable
fun StateScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPlan: () -> Unit,
    /** Opens evidence collection. */
    onOpenCollect: () -> Unit = {},
    /** Opens the mainline review for the given patient id. */
    onOpenMainline: (String) -> Unit = {}
) {
    // Reading the collected state through `doctorStateOf` during composition subscribes the screen
    // to every change in `DoctorState`, so the encounter, profile and projection are re-derived on
    // each update.
    val state = vm.state.collectAsState()
    // Takes the first encounter whose id matches; with duplicate ids, later rows are ignored.
    val encounter = doctorStateOf(state).encounters.firstOrNull { row -> row.id == encounterId }
    // These holders are remembered before the null check, so they exist on both the not-found path
    // and the normal path, and they survive a recomposition in which the encounter briefly
    // disappears.
    val markedRead = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    // Only the selection is keyed on `encounterId`, so switching encounters clears it. The note,
    // error text, read mark, dialog flag and sending flag are not keyed and carry over.
    val selectedDomains = remember(encounterId) { mutableStateOf(setOf<String>()) }
    val noteText = remember { mutableStateOf("") }
    val errorText = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // A missing encounter yields a bare top bar and a message; the early return skips the
    // projection load, the cards and the dialog entirely.
    if (encounter == null) {
        Column(
            modifier = Modifier.fillMaxSize().background(DoctorPalette.paper),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DoctorTopBar(title = "神分三层", onBack = onBack)
            Text(
                "就诊记录不存在。",
                modifier = Modifier.padding(20.dp),
                color = DoctorPalette.inkFaint
            )
        }
        return
    }

    // The profile is looked up by encounter id from `opsProfiles` and may be null. Almost every
    // section below branches on that null to choose between real values and an explicit "not
    // available" text.
    val profile = OpsProjection.profileForEncounter(
        doctorStateOf(state).opsProfiles,
        encounterId
    )

    // Loads the instrument projection for the encounter's patient.
    val serverProjection = doctorStateOf(state).instrumentProjections[encounter.patient.id]
    // Keyed on the patient id, so the load is requested once per patient rather than on every
    // recomposition. Until `instrumentProjections` holds an entry for the patient,
    // `serverProjection` stays null and the page shows the local profile.
    LaunchedEffect(encounter.patient.id) {
        vm.loadInstrumentAsync(encounter.patient.id)
    }

    // Any item whose tone is not exactly "missing" counts as captured, including low-quality
    // items. This count feeds both the stats tile and the four-exam pill.
    val captures = encounter.fourExam.count { item -> item.qualityTone != "missing" }
    // The stage in the subtitle prefers a non-blank server stage, then the profile's stage label,
    // then "未进入阶段". A server projection with a blank stage therefore still shows the local label.
    val header = "${encounter.patient.name} · ${serverProjection?.stage?.takeIf { value -> value.isNotBlank() }
    ?: profile?.stage?.label ?: "未进入阶段"}"
    Column(
        modifier = Modifier.fillMaxSize().background(DoctorPalette.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The trailing pill has three cases. A server projection gives "已同步" in Jade. A profile
        // without a server projection gives "本地缓存" in Gold. Neither gives "未同步" in Neutral.
        DoctorTopBar(
            title = "神分三层 · 动态状态",
            subtitle = header,
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = if (serverProjection != null) "已同步" else if (profile == null) "未同步" else "本地缓存",
                    tone = if (serverProjection != null) PillTone.Jade else if (profile == null) PillTone.Neutral else PillTone.Gold
                )
            }
        )
        // Only this middle column scrolls, taking the remaining height via weight, so the bottom
        // action row stays pinned below it.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SectionCard(
                    ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(modifier = Modifier.size(10.dp))
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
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
                    StatusPill(text = encounter.status.label, tone = PillTone.Gold)
                }
            }
            SectionCard(
                title = "状态概览",
                    ) {
                // Receives the same `captures` count as the four-exam card's pill, so the two
                // never disagree.
                FourExamStats(captures, encounter, profile)
            }
            // With no profile, the three-layer card is replaced by an explanation and a link to
            // collection; a server projection alone is not drawn here without a profile.
            if (profile == null) {
                // No profile: no three-layer conclusion is available yet.
                SectionCard(
                    title = "神分三层",
                        ) {
                    Text(
                        "该患者尚未生成三层结论，可能未进入稳态路径或服务端未评估。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "请先完成证据采集与路径确认；界面不提供替代结论。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    GhostButton(
                        "去采集与交接",
                        onClick = onOpenCollect
                    )
                }
            } else {
                SectionCard(
                    title = "三层摘要",
                        trailing = {
                        StatusPill(
                            text = if (serverProjection != null) "服务端结果（只读）" else "仅本地记录",
                            tone = if (serverProjection != null) PillTone.Jade else PillTone.Neutral
                        )
                    }
                ) {
                    // When both exist, the server projection wins and the local `intel` text is
                    // not shown at all. Navigation to the mainline passes the patient id.
                    if (serverProjection != null) {
                        StructuredThreeLayers(projection = serverProjection)
                        Spacer(modifier = Modifier.height(8.dp))
                        GhostButton(
                            "去医案仪主线复核假设",
                            onClick = { onOpenMainline(encounter.patient.id) }
                        )
                        Spacer(modifier = Modifier.height(6.dp))
                        InfoBanner(
                            "假设复核、补证任务与五法执行在「医案仪主线」完成；本页只读，不在此改结论。",
                            tone = PillTone.Neutral
                        )
                    } else {
                        // Fallback: local OpsProfile values.
                        val rows = listOf(
                            "总神" to profile.intel.total,
                            "轴神" to profile.intel.axis,
                            "藏神" to profile.intel.local
                        )
                        // Local fallback: each of the three `intel` strings gets its own row, and
                        // a blank string shows "待补证" in the faint colour instead of an empty row.
                        for (pair in rows) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    pair.first,
                                    modifier = Modifier.width(48.dp),
                                    color = DoctorPalette.jade,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Text(
                                    pair.second.ifBlank { "待补证" },
                                    modifier = Modifier.weight(1f),
                                    color = if (pair.second.isBlank()) DoctorPalette.inkFaint else DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
            SectionCard(
                title = "四诊证据",
                trailing = { FourExamStatus(captures, encounter) }
            ) {
                if (encounter.fourExam.isEmpty()) {
                    Text("尚未采集四诊。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    for (item in encounter.fourExam) {
                        // Uses the same "missing" test as `captures`, so the row colour and pill
                        // agree with the counts above.
                        val ok = item.qualityTone != "missing"
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    item.kind,
                                    modifier = Modifier.width(40.dp),
                                    color = DoctorPalette.ink,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Findings are joined with "、". An empty list joins to "" and is
                                // shown as "待补".
                                Text(
                                    item.findings.joinToString("、").ifBlank { "待补" },
                                    modifier = Modifier.weight(1f),
                                    color = if (ok) DoctorPalette.inkSoft else DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // For a usable item the pill shows its own `quality` text; only
                                // missing items get the fixed "缺失" label with the Risk tone.
                                StatusPill(
                                    text = if (ok) item.quality else "缺失",
                                    tone = if (ok) PillTone.Jade else PillTone.Risk
                                )
                            }
                            Text(
                                "${item.source} · ${item.capturedAt}",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
            SectionCard(
                title = "HDEB 四位一体覆盖",
                    ) {
                // A null profile and a profile with an empty domain list both land on the same "no
                // coverage" text.
                val domains = profile?.domains.orEmpty()
                if (domains.isEmpty()) {
                    Text(
                        "服务端未返回四域覆盖，无法判断是否完整。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    for (domain in domains) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                domain.code,
                                modifier = Modifier.width(20.dp),
                                color = DoctorPalette.jade,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            ) {
                                Text(
                                    domain.name,
                                    color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall
                                )
                                // Shows the domain's value, falling back to its plain text when
                                // the value is blank.
                                Text(
                                    domain.value.ifBlank { domain.plain },
                                    color = DoctorPalette.inkFaint,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // "available" is Jade and "declined" is Neutral; any other state,
                            // including unknown strings, is treated as Risk.
                            StatusPill(
                                text = domain.stateLabel,
                                tone = if (domain.state == "available") {
                                    PillTone.Jade
                                } else if (domain.state == "declined") {
                                    PillTone.Neutral
                                } else {
                                    PillTone.Risk
                                }
                            )
                        }
                    }
                    // The null check is repeated because `profile` is nullable here, even though a
                    // non-empty `domains` list already implies a profile. The gap line and both
                    // buttons appear only when gaps exist.
                    if (profile != null && profile.gapDomains.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            "缺口：" + profile.gapDomains.joinToString("、") { domain -> domain.name },
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Box(modifier = Modifier.weight(1f)) {
                                // Pre-selects every gap domain and clears the note before opening
                                // the dialog, so the first dialog frame shows all gaps already
                                // checked.
                                GhostButton(
                                    "发起补采",
                                    onClick = {
                                        setSelectedDomains(selectedDomains, profile.gapDomains.map { domain -> domain.name }.toSet())
                                        setNoteText(noteText, "")
                                        setDialogOpen(dialogOpen, true)
                                    }
                                )
                            }
                            Box(modifier = Modifier.weight(1f)) {
                                GhostButton(
                                    "去采集",
                                    onClick = onOpenCollect
                                )
                            }
                        }
                    }
                }
            }
            SectionCard(
                title = "阶段与负担",
                    ) {
                if (profile == null) {
                    Text("无阶段信息。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "当前阶段",
                            modifier = Modifier.width(72.dp),
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            "${profile.stage.label} · 第 ${profile.day} 天",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "依从性",
                            modifier = Modifier.width(72.dp),
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Adherence is treated as a percentage. For example, 75 gives a 0.75
                            // bar and the label "75%".
                            ThinProgress(progress = profile.adherence / 100f)
                            Text(
                                "${profile.adherence}%",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(
                            "下次复诊",
                            modifier = Modifier.width(72.dp),
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // A blank next-review value shows "未排期" rather than an empty row.
                        Text(
                            profile.nextReview.ifBlank { "未排期" },
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // This banner shows the message `sendSupplement` writes when nothing is selected; it
            // sits in the scrolling page, not inside the dialog.
            val localError = errorTextOf(errorText)
            if (localError != null) {
                InfoBanner(text = localError, tone = PillTone.Gold)
            }
            // The read mark only changes this banner and the primary button's label; nothing here
            // sends it to the view model.
            if (isMarkedRead(markedRead)) {
                InfoBanner(
                    "已标记已阅（仅本页状态，未写入审计）；正式结论须在诊后签署时写入医案。",
                    tone = PillTone.Jade
                )
            }
            Text(
                "三层模型为研究性组织框架，不得作为诊断结论；缺失证据不推断为正常。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // Both buttons set the read mark, but only the primary one also navigates to the plan,
        // through `markAndRun`.
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Box(modifier = Modifier.weight(1f)) {
                GhostButton(
                    text = "标记已阅",
                    onClick = { setMarkedRead(markedRead, true) }
                )
            }
            Box(modifier = Modifier.weight(1.3f)) {
                PrimaryButton(
                    text = if (isMarkedRead(markedRead)) "下一步：五法方案" else "确认并进入方案",
                    onClick = { markAndRun(onOpenPlan, markedRead) }
                )
            }
        }
    }
    // The dialog is composed after the page column, outside the `SectionCard` tree, and is driven
    // only by the `dialogOpen` holder.
    if (isDialogOpen(dialogOpen)) {
        SecureAlertDialog(
            onDismissRequest = {
                if (!readSending(submitting)) {
                    setDialogOpen(dialogOpen, false)
                }
            },
            confirmButton = {
                SupplementSubmitButton(selectedDomains, coroutineScope, vm, encounterId, submitting, errorText, noteText, dialogOpen)
            },
            dismissButton = {
                TextButton(
                    onClick = { setDialogOpen(dialogOpen, false) },
                    enabled = !readSending(submitting)
                ) {
                    Text("取消")
                }
            },
            title = { Text("发起补采 · 选择缺失域") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text(
                        "补采单会发给患者端，按项采集后回传；未回传前相关结论保持「待补证」。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The rows list the profile's current gap domains. A selected name that is no
                    // longer a gap stays in the set but has no row to untick it.
                    for (domain in profile?.gapDomains.orEmpty()) {
                        // `checked` is captured at composition and passed to `toggleDomain`, so
                        // each click flips the row from the state that was last drawn.
                        val checked = readSelectedDomains(selectedDomains).contains(domain.name)
                        Text(
                            (if (checked) "已选 · " else "未选 · ") + domain.name +
                                (if (domain.value.isNotBlank()) "（${domain.value}）" else ""),
                            color = if (checked) DoctorPalette.jade else DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !readSending(submitting)) { toggleDomain(checked, domain, selectedDomains) }
                                .padding(vertical = 4.dp)
                        )
                    }
                    // The note is optional; `sendSupplement` checks only the domain selection,
                    // never this text.
                    DoctorField(
                        label = "补采说明（可选）",
                        value = readDraft(noteText),
                        onValueChange = { setNoteText(noteText, it) },
                        singleLine = false,
                        maxLines = 2
                    )
                }
            }
        )
    }
}

/**
 * Unwraps the collected state; calling it inside composition is what registers the read that
 * triggers recomposition.
 */
private fun doctorStateOf(state: State<DoctorState>): DoctorState = state.value
/**
 * Replaces the whole set. The gap card uses it to pre-fill the selection before the dialog opens.
 */
private fun setSelectedDomains(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setNoteText(state: MutableState<String>, value: String) { state.value = value }
private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value
/**
 * The cancel button and the dismiss handler set this to false, but only while no submission is
 * running.
 */
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Read once per composition to decide whether the Gold error banner is shown; a null value hides
 * it.
 */
private fun errorTextOf(state: MutableState<String?>): String? = state.value
