/*
 * Shows one encounter's candidate patterns, four-exam evidence, refutations and knowledge sources,
 * looked up by encounterId from the view model's state. When no encounter matches, a bare top bar
 * and a not-found message are shown instead. Otherwise the layout has three parts: a scrolling
 * column with a header card (which holds the search field), a stats card, a tab switcher and the
 * selected section, followed by a fixed action bar. Three pieces of local state drive it: the
 * selected tab, the search text and the reviewed flag. The search text filters only the source
 * list in the third tab, while the stats count the unfiltered lists.
 */
package com.vellatra.doctor.ui.feature.graph

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

// 知识图谱与推理：围绕当前就诊，把已有的事实对象（encounter.candidates / fourExam /
// knowledge）组织成可追溯的解释结构。
//
//  - 候选辨证/反证只展示，不重新推理，不给概率百分比。
//  - "标记已阅"只是本页本地状态，不写审计。
@Composable
fun GraphScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
) {
    // collectAsState recomposes this screen on every state emission, so the encounter lookup
    // reruns each time, and if two encounters share the id the first one wins.
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // Tab values 0, 1 and 2 follow the order of the SegmentedPills options below; any other value
    // would show no section at all.
    var tab by remember { mutableIntStateOf(0) }
    // Plain remember keeps the search text across recompositions but drops it when the screen
    // leaves composition or the activity is recreated.
    var search by remember { mutableStateOf("") }
    // Nothing on this screen resets this flag to false; once set, it stays true while the screen
    // remains in composition.
    var reviewed by remember { mutableStateOf(false) }

    // The remembered values above are created before this branch, so they keep the same slots
    // whichever branch runs.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "知识图谱与推理", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    val candidates = encounter.candidates
    // Every tone except "missing" counts as usable, including tones other than "ok"; for example,
    // four exams with one missing give 3, shown as "3/4".
    val fourExamReady = encounter.fourExam.count { it.qualityTone != "missing" }
    // 未授权条目不显示。
    val granted = state.knowledge.filter { it.granted }
    // Matching is a case-insensitive substring test on title, source and body, and the note is not
    // searched; a blank or whitespace-only search keeps every granted entry.
    val filteredSources = granted.filter {
        search.isBlank() || it.title.contains(search, true) ||
            it.source.contains(search, true) || it.body.contains(search, true)
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "经典知识 · 可追溯推理",
            subtitle = "候选辨证 / 证据反证 / 条文出处",
            onBack = onBack,
            trailing = { StatusPill("只读", PillTone.Neutral) },
        )
        // weight(1f) gives the scrolling column all height left after the top bar and action bar,
        // which keeps the action bar pinned at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, size = 36)
                    Spacer(Modifier.size(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Each keystroke updates search, which reruns the filter above on the next
                // recomposition; only the source tab reads the result.
                DoctorField(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = "搜索证型、方剂、条文",
                    hint = "如：失眠 / 肝郁气滞 / 酸枣仁汤",
                )
            }

            SectionCard(title = "数据概览") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These tiles count the unfiltered lists, so the search text never changes
                    // them.
                    StatTile(
                        value = "${candidates.size}",
                        label = "候选辨证",
                        modifier = Modifier.weight(1f),
                    )
                    // This total ignores the search, so it can differ from the count pill in the
                    // source tab, for example 25 granted against 3 matching.
                    StatTile(
                        value = "${granted.size}",
                        label = "授权条文",
                        tone = if (granted.isEmpty()) PillTone.Neutral else PillTone.Jade,
                        modifier = Modifier.weight(1f),
                    )
                    // An empty exam list shows the text label instead of "0/0" and switches to the
                    // neutral tone.
                    StatTile(
                        value = if (encounter.fourExam.isEmpty()) "未记录"
                                else "$fourExamReady/${encounter.fourExam.size}",
                        label = "四诊关联",
                        tone = if (encounter.fourExam.isEmpty()) PillTone.Neutral else PillTone.Info,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "候选由证据推理产生，不代表诊断；证候概率图谱未接入，不显示百分比。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // onSelect writes the chosen index straight into tab; the if-blocks below each test
            // for one index.
            SegmentedPills(
                options = listOf("候选辨证", "证据与反证", "条文出处"),
                selected = tab,
                onSelect = { tab = it },
            )

            if (tab == 0) {
                SectionCard(
                    title = "候选辨证",
                    trailing = {
                        StatusPill(
                            text = "${candidates.size} 项",
                            tone = if (candidates.isEmpty()) PillTone.Neutral else PillTone.Gold,
                        )
                    },
                ) {
                    // An empty list shows only the two hints, and the doctor-confirmation note
                    // further down is skipped.
                    if (candidates.isEmpty()) {
                        Text("本次就诊未返回候选辨证。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "需先完成四诊采集与证据整理。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        candidates.forEach { candidate ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                                Text(
                                    candidate.name,
                                    color = DoctorPalette.ink,
                                    fontWeight = FontWeight.Medium,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // support is read as non-null here, while against is nullable, so
                                // null and whitespace-only refutations are both hidden.
                                if (candidate.support.isNotBlank()) {
                                    Text("支持：${candidate.support}", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                                }
                                if (!candidate.against.isNullOrBlank()) {
                                    Text("反证：${candidate.against}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "候选须由医师确认后才进入医案辨证；AI 不签字。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // The evidence tab stacks two cards: the four-exam findings, then the refutations
            // drawn from the candidates.
            if (tab == 1) {
                SectionCard(
                    title = "四诊证据",
                    trailing = {
                        StatusPill("$fourExamReady/${encounter.fourExam.size} 可用", PillTone.Neutral)
                    },
                ) {
                    if (encounter.fourExam.isEmpty()) {
                        Text("尚未采集四诊。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        encounter.fourExam.forEach { exam ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The fixed 40dp width lines up the finding texts of every exam
                                // row in one column.
                                Text(exam.kind, Modifier.width(40.dp), color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                                // Findings are joined with the Chinese enumeration comma, for
                                // example ["舌红", "苔薄"] becomes "舌红、苔薄"; an empty list joins to ""
                                // and shows the placeholder.
                                Text(
                                    exam.findings.joinToString("、").ifBlank { "待补" },
                                    Modifier.weight(1f),
                                    color = if (exam.qualityTone == "missing") DoctorPalette.inkFaint else DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Only the "ok" tone gets the jade pill; every other tone,
                                // "missing" included, is shown in gold.
                                StatusPill(
                                    exam.quality,
                                    if (exam.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                                )
                            }
                        }
                    }
                }
                SectionCard(
                    title = "反证信息",
                    trailing = { StatusPill("待验证", PillTone.Gold) },
                ) {
                    // This uses the same null-or-blank test as the candidate tab, so it lists
                    // exactly the candidates that showed a refutation line there.
                    val refutations = candidates.filter { !it.against.isNullOrBlank() }
                    if (refutations.isEmpty()) {
                        Text("候选辨证未记录反证信息。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        refutations.forEach { c ->
                            Text("· ${c.name}：${c.against}", Modifier.padding(vertical = 3.dp), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "反证不足时保持「待验证」，不以关联性宣布病因。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            if (tab == 2) {
                SectionCard(
                    title = "条文出处",
                    trailing = { StatusPill("${filteredSources.size} 条", PillTone.Neutral) },
                ) {
                    // The message separates two cases: an empty granted list, when no search is
                    // entered, and a search with no matches, which echoes the typed text.
                    if (filteredSources.isEmpty()) {
                        Text(
                            if (search.isBlank()) "知识库无授权条目。" else "未检索到「$search」相关条文。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } else {
                        // At most ten rows are drawn, but the pill above counts every match; 14
                        // matches give "14 条", ten rows and the narrowing hint.
                        filteredSources.take(10).forEach { item ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                                Text(item.title, color = DoctorPalette.ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                                // Each row shows the entry kind's label and its source on one gold
                                // line under the title.
                                Text("${item.kind.label} · ${item.source}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                                if (item.note.isNotBlank()) {
                                    Text(item.note, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        if (filteredSources.size > 10) {
                            Spacer(Modifier.height(4.dp))
                            Text("仅显示前 10 条，请用搜索缩小范围。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // The banner sits below whichever tab is shown, so it stays visible after switching
            // tabs once reviewed is set.
            if (reviewed) {
                InfoBanner("已标记已阅（仅本页状态，未写入审计）。", PillTone.Jade)
            }
            Text(
                "知识条目按授权范围展示；未授权内容不显示。图谱与推理未接入，不输出结论。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // 固定动作栏；"标记已阅"只是本页本地状态，不写审计。
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The weights 1 and 1.3 split the bar so the mark-as-read button is somewhat wider
            // than the back button.
            Box(Modifier.weight(1f)) {
                GhostButton("返回", onClick = onBack)
            }
            Box(Modifier.weight(1.3f)) {
                // The click only flips the local flag; the view model is never called, so nothing
                // outside this screen learns of it.
                GhostButton("标记已阅", onClick = { reviewed = true })
            }
        }
    }
}
