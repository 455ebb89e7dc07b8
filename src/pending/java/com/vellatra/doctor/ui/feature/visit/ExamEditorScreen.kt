package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.FourExam
import com.vellatra.doctor.data.HdebDomain
import com.vellatra.doctor.data.HdebItem
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** Fixed HDEB domain order and display names. */
private val HDEB_DOMAINS = listOf(
    "H" to "H 人文神识",
    "D" to "D 饮食摄入",
    "E" to "E 环境参数",
    "B" to "B 生理生化",
)

/**
 * Labels and tones are index-aligned: the tone string is what gets stored, and the label shown and
 * saved is looked up at the same position. Keep both lists in the same order and the same length.
 */
private val EXAM_KINDS = listOf("望", "闻", "问", "切")
private val QUALITY_LABELS = listOf("合格", "需复核", "缺失")
private val QUALITY_TONES = listOf("ok", "warn", "missing")

// One draft per exam kind, prefilled from the encounter's saved four-exam findings.
private fun Encounter?.fourDrafts(): List<FourDraft> = EXAM_KINDS.map { kind ->
    val exam = this?.fourExam?.firstOrNull { it.kind == kind }
    // Saved findings are joined with "、", which splitFindings splits on again, so saving unchanged
    // text gives back the same list. A kind with no saved exam starts blank with tone "ok".
    FourDraft(kind, exam?.findings?.joinToString("、") ?: "", exam?.qualityTone ?: "ok")
}

// HDEB drafts: flatten existing into per-item rows with `available` checkbox +
// free-text value. Missing 缺口 (available == false) is a checkbox, not a dropdown.
private fun Encounter?.hdebDrafts(): List<HdebDraft> =
    this?.hdeb?.flatMap { domain ->
        domain.items.map { HdebDraft(domain.domain, it.label, it.value, it.available) }
    } ?: emptyList()

/**
 * Accepts Chinese and ASCII separators and newlines, then trims and drops empty pieces. For
 * example, "面色少华，舌淡红;;\n" gives ["面色少华", "舌淡红"].
 */
private fun splitFindings(text: String): List<String> =
    text.split("、", "；", ";", "，", ",", "\n").map { it.trim() }.filter { it.isNotBlank() }

/**
 * 四诊与 HDEB 录入. Edits are written only on save, and saving is enabled only for
 * in-consult or completed encounters. Blank exam fields are not written and never inferred as normal.
 *
 * Domain labels are the stable semantics (H/D/E/B) — runtime data never supplies them;
 * the domain name is rendered from [HDEB_DOMAINS].
 */
@Composable
fun ExamEditorScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    // This is null while the encounter list does not contain this id, for example before it loads.
    // The null case is handled below, after all state has been created.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    val scope = rememberCoroutineScope()

    // Four-exam drafts, one per (望/闻/问/切).
    val four = remember { mutableStateOf(encounter?.fourDrafts() ?: EXAM_KINDS.map { FourDraft(it, "", "ok") }) }

    // Rows keep their position in this single list across all domains, and the edit callbacks
    // below address rows by that index.
    val hdeb = remember { mutableStateOf(encounter?.hdebDrafts() ?: emptyList()) }

    val message = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    // Keyed on the id only, so drafts are reseeded when the encounter first appears or the id
    // changes. Later state refreshes of the same encounter keep unsaved edits.
    LaunchedEffect(encounter?.id) {
        four.value = encounter?.fourDrafts() ?: EXAM_KINDS.map { FourDraft(it, "", "ok") }
        hdeb.value = encounter?.hdebDrafts() ?: emptyList()
    }

    // Blank kinds are left out entirely rather than saved as normal. An unknown tone falls back to
    // the first label. capturedAt is the local save time to the minute, not the time of the exam.
    fun buildFourExam(): List<FourExam> = four.value.filter { it.text.isNotBlank() }.map { FourExam(
        kind = it.kind,
        findings = splitFindings(it.text),
        qualityLabel = QUALITY_LABELS[QUALITY_TONES.indexOf(it.tone).coerceAtLeast(0)],
        qualityTone = it.tone,
        capturedBy = "医师采集",
        capturedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
    ) }

    // Rows with a blank label are dropped before counting, so saved counts can be lower than the
    // on-screen counts. toSortedMap orders domains by code (B, D, E, H), not in HDEB_DOMAINS
    // order. An unknown code uses itself as its title.
    fun buildHdeb(): List<HdebDomain> = hdeb.value
        .filter { it.label.isNotBlank() }
        .groupBy { it.domain }
        .toSortedMap()
        .map { (code, items) ->
            val meta = HDEB_DOMAINS.firstOrNull { it.first == code }?.second ?: code
            HdebDomain(
                domain = code, title = meta,
                availableCount = items.count { it.available }, totalCount = items.size,
                items = items.map { HdebItem(it.label.trim(), it.value.trim(), it.available) },
            )
        }

    // This return comes after every remember and LaunchedEffect call, so the composable builds the
    // same state whether or not the encounter is present.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("四诊与 HDEB", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // Only these two statuses allow saving. Every other status shows the risk banner and disables
    // the save button.
    val canSave = encounter.status == EncounterStatus.IN_CONSULT ||
        encounter.status == EncounterStatus.COMPLETED

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("四诊与 HDEB 录入", onBack = onBack,
            subtitle = "${encounter.patient.name} · 就诊号尾号 ${encounter.id.takeLast(6)}")

        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!canSave) {
                InfoBanner("该申请尚未接诊或已转诊/取消，接诊后才能录入四诊与 HDEB。", PillTone.Risk)
            } else {
                InfoBanner("留空的诊法不写入，不推断为正常；保存后医生端与用户端读取同一份快照。", PillTone.Jade)
            }

            SectionCard(
                title = "四诊证据",
                trailing = { StatusText("望闻问切") },
            ) {
                // Four 诊法 in fixed order 望/闻/问/切.
                four.value.forEachIndexed { i, draft ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.card)
                            .padding(vertical = 6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${draft.kind}诊", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink)
                        }
                        Spacer(Modifier.height(4.dp))
                        // Each edit builds a new list and assigns it. Changing the list in place
                        // would not notify the state, and the screen would not recompose.
                        DoctorField(
                            "所见（可留空）",
                            draft.text,
                            placeholder = when (draft.kind) {
                                "望" -> "如：面色少华、舌淡红、苔薄白"
                                "闻" -> "如：语声低弱、无异常气味"
                                "问" -> "如：入睡困难、夜间易醒 2–3 次"
                                else -> "如：脉细弱"
                            },
                            singleLine = false,
                            minLines = 2,
                        ) { v -> val copy = four.value.toMutableList(); copy[i] = draft.copy(text = v); four.value = copy }
                        Spacer(Modifier.height(6.dp))
                        // indexOf returns -1 for an unknown tone, so it is clamped to select the
                        // first pill.
                        SegmentedPills(
                            QUALITY_LABELS,
                            selected = QUALITY_TONES.indexOf(draft.tone).coerceAtLeast(0),
                        ) { idx -> val copy = four.value.toMutableList(); copy[i] = draft.copy(tone = QUALITY_TONES[idx]); four.value = copy }
                    }
                    // The spacer goes only between cards, not after the last one.
                    if (i != four.value.lastIndex) Spacer(Modifier.height(10.dp))
                }
            }

            SectionCard(
                title = "HDEB 明细",
                trailing = { StatusText("${hdeb.value.size} 项") },
            ) {
                // Small domain legend — stable H/D/E/B names, not runtime data.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    HDEB_DOMAINS.forEach { (code, label) ->
                        val count = hdeb.value.count { it.domain == code }
                        Text("$label $count", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(4.dp))
                HDEB_DOMAINS.forEach { (code, title) ->
                    Spacer(Modifier.height(6.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val count = hdeb.value.count { it.domain == code && it.available }
                        val total = hdeb.value.count { it.domain == code }
                        Text(title, Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
                        Text("$count/$total 可用", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                    // Every row is visited once per domain and the others are skipped, so `index`
                    // stays the position in the full list that the callbacks modify.
                    hdeb.value.forEachIndexed { index, draft ->
                        if (draft.domain != code) return@forEachIndexed
                        Column(
                            Modifier.fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.paper)
                                .padding(8.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = draft.available,
                                    onCheckedChange = { c -> val copy = hdeb.value.toMutableList(); copy[index] = draft.copy(available = c); hdeb.value = copy },
                                    colors = CheckboxDefaults.colors(checkedColor = DoctorPalette.jade),
                                )
                                Text(
                                    if (draft.available) "可用" else "缺口（不填造）",
                                    Modifier.weight(1f),
                                    color = if (draft.available) DoctorPalette.jade else DoctorPalette.risk,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // Removal is by the index captured in this composition. Later rows
                                // shift down and are re-indexed on the next recomposition.
                                IconButton(onClick = { val copy = hdeb.value.toMutableList(); copy.removeAt(index); hdeb.value = copy }) {
                                    Icon(Icons.Default.Delete, contentDescription = "删除", tint = DoctorPalette.inkFaint)
                                }
                            }
                            DoctorField(
                                "条目",
                                draft.label,
                                placeholder = "如：夜间睡眠时长 / 连续睡眠监测 / 真实需求 / 晚餐时间",
                            ) { v -> val copy = hdeb.value.toMutableList(); copy[index] = draft.copy(label = v); hdeb.value = copy }
                            Spacer(Modifier.height(4.dp))
                            DoctorField(
                                "记录值",
                                draft.value,
                                placeholder = if (draft.available) "如：6.9 小时 / 43 ms" else "如：仅 4/7 天完整",
                            ) { v -> val copy = hdeb.value.toMutableList(); copy[index] = draft.copy(value = v); hdeb.value = copy }
                        }
                    }
                    // New rows start as available with empty text. They are not saved until a
                    // label is filled in.
                    GhostButton("＋ 添加${title}条目") {
                        val copy = hdeb.value.toMutableList(); copy.add(HdebDraft(code, "", "", true)); hdeb.value = copy
                    }
                    Spacer(Modifier.height(4.dp))
                }
            }

            // The colour depends on the "已保存" prefix, so the success text must keep starting with
            // it.
            message.value?.let { msg ->
                Text(msg,
                    color = if (msg.startsWith("已保存")) DoctorPalette.jade else DoctorPalette.risk,
                    style = MaterialTheme.typography.labelSmall)
            }

            PrimaryButton(
                if (saving.value) "保存中…" else "保存四诊与 HDEB",
                enabled = canSave && !saving.value,
            ) {
                // Guards against a second tap that arrives before recomposition disables the
                // button.
                if (saving.value) return@PrimaryButton
                saving.value = true
                scope.launch {
                    try {
                        // The whole four-exam and HDEB snapshot for this encounter is replaced, as
                        // the note below the button tells the user.
                        vm.saveExamination(encounter.id, buildFourExam(), buildHdeb())
                        message.value = "已保存"
                    } catch (t: Throwable) { message.value = "保存失败：${t.message ?: "请稍后"}" }
                    // Runs after both success and failure, so the button is enabled again either
                    // way.
                    saving.value = false
                }
            }
            Text("保存为覆盖式快照：本次提交会替换该次接诊原有的四诊与 HDEB；缺失项请如实标记为缺口。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun StatusText(text: String) {
    Text(text, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
}
