/*
 * Builds a read-only statistics screen from the signed records and follow-up tasks in the shared
 * view-model state. The screen collects that state and keeps only signed records, one per
 * encounter. From them it ranks syndromes, parsed drug names and complaint themes, and it also
 * works out follow-up completion and how many records have the analysis and outcome fields filled
 * in. Each ranked section is drawn with InsightBar, which sizes every bar against the section's
 * leading count. Drug names come from rxLines, which turns a parse failure into an empty list. The
 * shown code only reads the view model; onBack is passed only to the top bar.
 */
package com.vellatra.doctor.ui.feature.records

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.RecordStatus

@Composable
fun RecordInsightsScreen(vm: DoctorViewModel, onBack: () -> Unit) {
    // Every emission of vm.state recomposes the screen, and all the figures below are computed
    // again each time rather than remembered.
    val state by vm.state.collectAsState()
    // distinctBy keeps the first signed record for each encounterId, so two signed records of one
    // encounter count once, and the one earlier in the list is the one kept.
    val signed = state.records
        .filter { it.status == RecordStatus.SIGNED }
        .distinctBy { it.encounterId }

    // Blank syndromes are dropped before counting, and only the six largest counts are kept. The
    // sort is stable, so equal counts keep their order of first appearance. Example: A, A, blank,
    // B gives [A=2, B=1].
    val syndromes = signed
        .map { it.syndrome }
        .filter { it.isNotBlank() }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .take(6)

    // Every parsed line counts, so a drug that appears twice in one formula adds two. Unlike
    // syndromes, names are not checked for blanks here. Only the eight largest counts are kept.
    val drugs = signed
        .flatMap { rxLines(it.formula) }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedByDescending { it.value }
        .take(8)

    // A record counts towards a theme when its chief complaint mentions any of the theme's keywords.
    val complaintThemes = listOf(
        "入睡困难" to listOf("入睡", "难眠", "失眠"),
        "夜醒 / 多梦" to listOf("夜醒", "多梦", "易醒"),
        "情绪紧张" to listOf("焦虑", "情绪", "紧张", "烦"),
        "口干 / 潮热" to listOf("口干", "潮热", "盗汗"),
        "胸闷 / 心悸" to listOf("胸闷", "心悸", "心慌"),
        "腰膝 / 夜尿" to listOf("腰膝", "夜尿", "畏寒"),
    ).map { (name, keywords) ->
        name to signed.count { rec -> keywords.any { rec.chiefComplaint.contains(it) } }
    }.filter { it.second > 0 }.sortedByDescending { it.second }

    // Tasks from all follow-ups are pooled, whether or not their records are signed.
    val allFollow = state.followUps.flatMap { it.tasks }
    val doneTasks = allFollow.count { it.done }
    // Integer division truncates, so 2 done of 3 gives 66, not 67. An empty task list gives 0
    // instead of dividing by zero, and the tile and section check emptiness separately.
    val progress = if (allFollow.isEmpty()) 0 else doneTasks * 100 / allFollow.size

    // A field counts only when it is non-blank. These two counts feed both the coverage line and
    // the observation rules.
    val analysisCount = signed.count { it.syndromeAnalysis.isNotBlank() }
    val outcomeCount = signed.count { it.outcome.isNotBlank() }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医案洞察", "已签署 ${signed.size} 份", onBack)
        // weight(1f) gives the scrolling body the height left below the top bar, which bounds the
        // vertical scroll.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            HeroBand {
                Text("医案统计分析", color = DoctorPalette.goldOnDark, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text("从证型、方药与随访中找规律", color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile(signed.size.toString(), "已签医案", Modifier.weight(1f), dark = true)
                    // This is the number of syndrome rows shown, which is at most six, not the
                    // total number of distinct syndromes. The drug tile is capped at eight in the
                    // same way.
                    StatTile(syndromes.size.toString(), "证型", Modifier.weight(1f), dark = true)
                    StatTile(drugs.size.toString(), "高频药", Modifier.weight(1f), dark = true)
                    StatTile(
                        if (allFollow.isEmpty()) "—" else "${progress}%",
                        "随访完成",
                        Modifier.weight(1f),
                        dark = true,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "统计仅基于已签署医案与随访任务；样本量小，不构成疗效结论。",
                    color = DoctorPalette.onDarkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            SectionGroup("证型分布", trailing = { StatusPill("${syndromes.size} 类", PillTone.Neutral) }) {
                if (syndromes.isEmpty()) {
                    Text("暂无证型数据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // The list is sorted in descending order, so the first value is the largest
                    // and its bar fills the whole track.
                    val top = syndromes.first().value
                    syndromes.forEach { (name, count) ->
                        InsightBar(name, count, top, DoctorPalette.jade)
                    }
                }
            }

            // The pill always reads Top 8, however many drugs were found.
            SectionGroup("高频药物", trailing = { StatusPill("Top 8", PillTone.Neutral) }) {
                if (drugs.isEmpty()) {
                    Text("暂无可解析的方药。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    val top = drugs.first().value
                    drugs.forEach { (name, count) ->
                        InsightBar(name, count, top, DoctorPalette.gold)
                    }
                }
            }

            SectionGroup("症状主题", trailing = { StatusPill("关键词", PillTone.Neutral) }) {
                if (complaintThemes.isEmpty()) {
                    Text("暂无主诉关键词。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    val top = complaintThemes.first().second
                    complaintThemes.forEach { (name, count) ->
                        InsightBar(name, count, top, DoctorPalette.info)
                    }
                }
            }

            SectionGroup("随访与数据质量") {
                if (allFollow.isEmpty()) {
                    Text("未记录随访任务；完成率不适用。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Passing top = 100 makes the bar's fill fraction equal the truncated
                    // percentage.
                    InsightBar("随访完成 $doneTasks/${allFollow.size}", progress, 100, DoctorPalette.jade)
                }
                Spacer(Modifier.height(6.dp))
                // With no signed records the coverage ratios would read 0/0, so a message is shown
                // instead.
                if (signed.isEmpty()) {
                    Text(
                        "尚无已签署医案，无法统计辨证依据与疗效评价覆盖率。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    Text(
                        "含辨证依据 $analysisCount/${signed.size} 份 · 含疗效评价 $outcomeCount/${signed.size} 份",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "补齐辨证依据与疗效评价后，挖掘结果才具备可比性；缺失项不参与推断。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            SectionGroup("规则观察") {
                // Observations are added in a fixed order. The sample-size note is added whenever
                // there are fewer than ten signed records, so with fewer than ten the list is
                // never empty.
                val insights = buildList {
                    syndromes.firstOrNull()?.let { add("最常见证型为「${it.key}」，共 ${it.value} 例。") }
                    // Only the first three of the ranked drugs are quoted, with each name followed
                    // by its count.
                    drugs.take(3).takeIf { it.isNotEmpty() }?.let {
                        add("高频药物：${it.joinToString("、") { p -> "${p.key} ${p.value} 次" }}。")
                    }
                    if (allFollow.isNotEmpty()) {
                        add("随访完成率 ${progress}%（$doneTasks/${allFollow.size}），未完成项优先电话跟进。")
                    }
                    // Each of these notes fires only when no signed record has the field at all.
                    // Partial coverage adds nothing here.
                    if (outcomeCount == 0) add("尚无疗效评价字段，建议复诊时补录，便于纵向比较。")
                    if (analysisCount == 0) add("尚无辨证依据字段，建议按「主证/兼证、病位病性」补录。")
                    if (signed.size < 10) add("当前样本 ${signed.size} 份，结论仅作内部讨论，不用于教学定论。")
                }
                // The list can be empty only when there are at least ten signed records and every
                // conditional rule above was skipped.
                if (insights.isEmpty()) {
                    Text("暂无可生成的观察。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    insights.forEach {
                        Text("· $it", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
                Text(
                    "以上为规则统计与提示，不含辨证推断，不替代医师判断。",
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }
        }
    }
}

/**
 * Draws a label, a horizontal track with a filled part proportional to count/top, and the raw
 * count on the right.
 */
@Composable
private fun InsightBar(label: String, count: Int, top: Int, color: Color) {
    // The ratio is clamped to 0..1, and a top of zero or less gives 0, so there is no division by
    // zero. Example: count 3 with top 4 fills 0.75 of the track.
    val pct = if (top <= 0) 0f else (count.toFloat() / top).coerceIn(0f, 1f)
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft, modifier = Modifier.padding(end = 8.dp))
        // The track takes the row width left between the label and the count, and the inner fill's
        // fillMaxWidth(pct) is measured against that track.
        Box(
            Modifier
                .weight(1f)
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(DoctorPalette.inkWashSoft),
        ) {
            // At a zero fraction the fill box is left out entirely, so only the track is drawn.
            if (pct > 0f) {
                Box(
                    Modifier
                        .fillMaxWidth(pct)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color),
                )
            }
        }
        Text(
            count.toString(),
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
            modifier = Modifier.padding(start = 8.dp),
        )
    }
}

// Formulas that fail to parse contribute no drug names.
private fun rxLines(formula: String): List<String> =
    runCatching { FormulaTools.parseLines(formula).map { it.name } }.getOrDefault(emptyList())
