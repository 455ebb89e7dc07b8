/*
 * Aggregates a list of case briefs into counts and renders them as one scrolling insights page: a
 * dark summary band, theory-dimension sections, then ranked bar sections for herbs, formulas,
 * categories and books. Every plain count is memoized with remember keyed on the cases list, so
 * the counts are recomputed only when a list that is not equal to the previous one is passed in.
 * The theory summary is computed on a background dispatcher through produceState, and a
 * placeholder line shows until it arrives. Ranked lists pass through topCounts, then
 * InsightSection, which scales each CaseInsightBar against the first item's count.
 */
package com.vellatra.doctor.ui.feature.knowledge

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.CaseBrief
import com.vellatra.doctor.data.CaseTheory
import com.vellatra.doctor.data.TheorySummary

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 医案统计洞察：从 CaseBrief 列表聚合药物、方剂、门类、书目与理论维度。
 */
@Composable
fun CaseInsightsContent(cases: List<CaseBrief>, modifier: Modifier = Modifier) {
    val total = cases.size
    val incomplete = remember(cases) { cases.count { it.incomplete } }
    // The threshold is inclusive: a quality of exactly 70 counts as high quality.
    val highQuality = remember(cases) { cases.count { it.quality >= 70 } }
    // flatMap keeps every entry of every case's herb list, so each entry adds one to its name's
    // count.
    val herbTop = remember(cases) { topCounts(cases.flatMap { it.herbs }, 16) }
    val formulaTop = remember(cases) { topCounts(cases.flatMap { it.formulas }, 10) }
    // The simplified category wins when it is non-blank, and single-character names are then
    // widened through CATEGORY_DISPLAY. For example, categorySimp "" with category "瀉" becomes
    // "泄泻" and is counted together with "泻".
    val categoryTop = remember(cases) {
        // 归一门类显示名，剔除通用门类词与含「论」「治法」的条目
        topCounts(
            cases.map { it.categorySimp.ifBlank { it.category }.let { c -> CATEGORY_DISPLAY[c] ?: c } }
                .filter {
                    // The blank check is needed because ifBlank falls back to category, which can
                    // itself be blank.
                    it.isNotBlank() && it !in GENERIC_CATEGORIES &&
                        !it.contains("论") && !it.contains("論") && !it.contains("治法")
                },
            10
        )
    }
    // When both book fields are blank, the resulting empty string is dropped inside topCounts.
    val bookTop = remember(cases) { topCounts(cases.map { it.bookSimp.ifBlank { it.book } }, 10) }
    // Distinct kinds use exact string equality, so two spellings of one name count as two kinds.
    val herbKinds = remember(cases) { cases.flatMap { it.herbs }.toSet().size }
    val formulaKinds = remember(cases) { cases.flatMap { it.formulas }.toSet().size }
    // This counts cases that have at least one herb, not herb entries, so it can never exceed
    // total.
    val withHerbs = remember(cases) { cases.count { it.herbs.isNotEmpty() } }
    val withFormula = remember(cases) { cases.count { it.formulas.isNotEmpty() } }
    // 理论维度在后台线程计算。
    val theory by produceState<TheorySummary?>(null, cases) {
        // The computation runs on the Default pool, and it is cancelled if cases changes again or
        // the screen leaves composition before it finishes.
        value = withContext(Dispatchers.Default) { CaseTheory.summary(cases) }
    }

    // verticalScroll is applied before padding, so the 16dp inset scrolls together with the
    // content.
    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        HeroBand {
            Text("医案洞察", color = DoctorPalette.goldOnDark, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.height(4.dp))
            Text("从 $total 条公版医案看药方与门类", style = MaterialTheme.typography.headlineSmall, color = Color.White)
            Spacer(Modifier.height(10.dp))
            // Equal weight(1f) gives the four tiles the same width whatever their digit counts
            // are.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                StatTile(value = "$total", label = "医案", modifier = Modifier.weight(1f), dark = true)
                StatTile(value = "$withHerbs", label = "含药", modifier = Modifier.weight(1f), dark = true)
                StatTile(value = "$withFormula", label = "含方", modifier = Modifier.weight(1f), dark = true)
                StatTile(value = "$incomplete", label = "残缺", modifier = Modifier.weight(1f), dark = true)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "药名 $herbKinds 种 · 方名 $formulaKinds 种；高质量 $highQuality 条。" +
                    "统计为原文词表匹配，不含辨证推断。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.onDarkSoft
            )
        }
        // 理论维度（神分三层 / 四域 / 五法 / 阶段）
        val ts = theory
        if (ts == null) {
            Text(
                "正在计算理论维度（神分三层 / 四域 / 五法 / 阶段）…",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint
            )
        } else {
            InsightSection(
                "五法协同（主法）", "规则映射 v2",
                ts.primaryMethods, DoctorPalette.gold,
                emptyText = "暂无方法标签。",
                note = "未归类 ${ts.unclassified} 条（原文未命中五法词表）；一条医案可多法命中，此处只计主法。"
            )
            InsightSection(
                "神分三层（主层）", "规则映射 v2",
                ts.layers, DoctorPalette.jade,
                emptyText = "暂无分层标签。",
                note = "总神按整体虚损/久病判定；轴神为多脏腑或情志×躯体关联；其余归藏神。"
            )
            // Domain keys are turned into display labels while keeping their order. Bars in
            // InsightSection are scaled to the first entry, so that order decides the bar lengths.
            InsightSection(
                "四位一体（神 / 食 / 境 / 体）", "原文提及覆盖",
                ts.domains.map { (k, v) -> CaseTheory.domainLabel(k) to v },
                DoctorPalette.info,
                emptyText = "暂无四域线索。",
                note = "仅表示原文出现该域线索，不代表四域评估已完成。"
            )
            InsightSection(
                "稳态重建阶段", "病程节点对照",
                ts.stages, DoctorPalette.jade,
                emptyText = "暂无阶段线索。",
                note = "古籍按「初诊 → 调方 → 转归」叙事映射到六阶段，仅作检索线索。"
            )
            InsightSection(
                "藏神 · 五脏（原文提及）", "按命中条数",
                ts.organs, DoctorPalette.jade,
                emptyText = "暂无脏腑线索。"
            )
        }
        Text(
            "理论维度为词表/门类规则映射 v2，只用于检索与统计，不是辨证结论；须中医编辑复核。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint
        )
        InsightSection(
            title = "Top 16 药物", pill = "按命中条数",
            items = herbTop, color = DoctorPalette.jade, emptyText = "暂无药物命中。"
        )
        InsightSection(
            title = "Top 10 方剂", pill = "按命中条数",
            items = formulaTop, color = DoctorPalette.gold, emptyText = "暂无方剂命中。"
        )
        InsightSection(
            title = "Top 10 门类", pill = "按条数",
            items = categoryTop, color = DoctorPalette.info, emptyText = "暂无门类数据。"
        )
        InsightSection(
            title = "Top 10 书目", pill = "按收录条数",
            items = bookTop, color = DoctorPalette.jade, emptyText = "暂无书目数据。",
            note = "当前数据以书目归属统计。"
        )
        Text(
            "基于原文词表匹配的统计，不含辨证推断；词频不代表疗效或辨证结论。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint
        )
    }
}

/**
 * Shows one titled group. An empty list shows only emptyText and hides the note. Otherwise it
 * shows the note, then one bar per item, with the first item's count as the full width. Items are
 * expected in descending order, which topCounts guarantees and the TheorySummary lists are trusted
 * to provide.
 */
@Composable
private fun InsightSection(
    title: String,
    pill: String,
    items: List<Pair<String, Int>>,
    color: Color,
    emptyText: String,
    note: String? = null
) {
    SectionGroup(title = title, trailing = { StatusPill(pill, PillTone.Neutral) }) {
        if (items.isEmpty()) {
            Text(emptyText, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
        } else {
            note?.let {
                Text(it, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // For items [("A",40),("B",10)], max is 40, so the bars fill 1.0 and 0.25 of the
            // track.
            val max = items.first().second
            items.forEach { (label, count) -> CaseInsightBar(label, count, max, color) }
        }
    }
}

@Composable
private fun CaseInsightBar(label: String, count: Int, max: Int, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.padding(end = 8.dp), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        // The max <= 0 guard avoids dividing by zero. The clamp keeps the width within the track
        // if a later item outnumbers the first one or a count is negative.
        val fraction = if (max <= 0) 0f else (count.toFloat() / max).coerceIn(0f, 1f)
        Box(
            modifier = Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(4.dp)).background(DoctorPalette.inkWashSoft),
            contentAlignment = Alignment.TopStart
        ) {
            // At a fraction of zero, only the grey track is drawn, with no coloured fill.
            if (fraction > 0f) {
                Box(modifier = Modifier.fillMaxWidth(fraction).height(8.dp).clip(RoundedCornerShape(4.dp)).background(color))
            }
        }
        Text("$count", modifier = Modifier.padding(start = 8.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Drops blank strings, counts equal values, and sorts by count descending, breaking ties by
 * natural string order so the result is deterministic. It then keeps at most limit entries. For
 * example, ["b","a","b","a","c",""] with limit 2 gives [("a",2),("b",2)]. A limit larger than the
 * number of distinct values returns all of them.
 */
private fun topCounts(values: List<String>, limit: Int): List<Pair<String, Int>> =
    values.filter { it.isNotBlank() }
        .groupingBy { it }.eachCount()
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .take(limit)
        .map { it.key to it.value }

/** 单字门类→显示名；不在表中的按原样统计。 */
private val CATEGORY_DISPLAY = mapOf("目" to "目疾", "耳" to "耳疾", "鼻" to "鼻疾", "口" to "口疾", "唇" to "唇疾", "齿" to "齿疾", "舌" to "舌疾", "泻" to "泄泻", "瀉" to "泄泻")

/** 通用门类词，从门类统计中剔除。 */
private val GENERIC_CATEGORIES = setOf(
    "治验", "治驗", "附治验", "附治驗", "不分门类", "不分門類", "明医杂著", "明醫雜著",
    "补遗", "補遺", "附录", "附錄", "杂症", "雜症", "诸症", "諸症", "医案", "醫案", "附", "校勘"
)
