package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.RwdInsight
import com.vellatra.doctor.data.RwdPattern

// RWD 面板：筛选区、洞察、AI 复盘与证型卡片；筛选变化时经 onLoad 重新加载数据。
@Composable
private fun RwdPane(
    insights: List<RwdInsight>,
    patterns: List<RwdPattern>,
    onOpenCases: () -> Unit,
    onLoad: suspend (days: Int, method: String, outcome: String) -> Pair<List<RwdInsight>, List<RwdPattern>>?,
    summarize: (List<RwdInsight>, List<RwdPattern>) -> String,
) {
    val daysOptions = listOf(30, 90, 180)
    val methods = listOf("全部法", "安神", "解郁", "开窍", "定志", "养正")
    val outcomes = listOf("全部结局", "红旗", "非红旗")
    // The three indices start at 0, which is 30 days, 全部法 and 全部结局. The pill rows below only ever
    // set them to a valid position, so they stay in range for their lists.
    var daysIdx by remember { mutableIntStateOf(0) }
    var methodIdx by remember { mutableIntStateOf(0) }
    var outcomeIdx by remember { mutableIntStateOf(0) }

    // 初始数据；筛选加载成功后由 onLoad 的结果替换。
    val shownInsights = remember { mutableStateOf(insights) }
    val shownPatterns = remember { mutableStateOf(patterns) }
    // 任一筛选项变化时重新加载。
    LaunchedEffect(daysIdx, methodIdx, outcomeIdx) {
        // Index 0 is the 全部结局 pill and sends an empty string, the same way the method filter
        // treats 全部法.
        val outcome = when (outcomeIdx) {
            1 -> "red_flag"
            2 -> "improved"
            else -> ""
        }
        // 第一参数是时间窗天数，不是方名；方名走 method 参数。
        val r = onLoad(daysOptions[daysIdx], if (methodIdx == 0) "" else methods[methodIdx], outcome)
        // A null result leaves the previous lists on screen while the pills already show the new
        // filters.
        if (r != null) {
            shownInsights.value = r.first
            shownPatterns.value = r.second
        }
    }

    // This is not keyed to the filters, so an old summary stays visible after a filter change
    // until the user taps again.
    val aiSummary = remember { mutableStateOf<String?>(null) } // AI 复盘摘要

    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            SectionCard(
                title = "筛选",
                trailing = {
                    Text(
                        "${daysOptions[daysIdx]}天",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    daysOptions.forEachIndexed { i, d ->
                        FilterPill("${d}天", selected = daysIdx == i) { daysIdx = i }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    methods.forEachIndexed { i, m ->
                        FilterPill(m, selected = methodIdx == i) { methodIdx = i }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    outcomes.forEachIndexed { i, o ->
                        FilterPill(o, selected = outcomeIdx == i) { outcomeIdx = i }
                    }
                }
            }
        }

        // 洞察为空时显示占位。
        if (shownInsights.value.isEmpty()) {
            item { EmptyBox("暂无 RWD 洞察（接入服务：GET /v1/rwd/insights）") }
        }

        // AI 复盘
        item {
            SectionCard(title = "AI 复盘") {
                Text(
                    "近 ${daysOptions[daysIdx]} 天",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
                // Nothing is shown here until the first tap, because the value starts as null.
                aiSummary.value?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.ink,
                    )
                }
                Text(
                    "生成复盘 ›",
                    modifier = Modifier.clickable {
                        // summarize runs synchronously in the click handler on whatever lists are
                        // currently shown.
                        aiSummary.value = summarize(shownInsights.value, shownPatterns.value)
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.jade,
                )
            }
        }

        // 疗法地图（证型 · 方药 · 结局）→ 进入相关医案
        item {
            SectionCard(
                title = "证型 · 方药 · 结局",
                trailing = {
                    Text(
                        "按证型查医案 ›",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.jade,
                    )
                },
            ) {
                // A divider goes before every row but the first, so 3 patterns give 2 dividers. An
                // empty list shows no rows, only the banner.
                shownPatterns.value.forEachIndexed { i, p ->
                    if (i > 0) Box(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DoctorPalette.line),
                    )
                    // onOpenCases takes no argument, so every row opens the same destination.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenCases() }
                            .padding(vertical = 8.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) takes the spare width, which pushes the case count to the
                            // end of the row.
                            Text(
                                p.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                                color = DoctorPalette.ink,
                            )
                            Text(
                                "${p.cases} 例",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                        Text(
                            "主法：${p.method}",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            p.response,
                            modifier = Modifier
                                .clip(RoundedCornerShape(DoctorShape.tag))
                                .background(DoctorPalette.jadeSoft)
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                        Text(
                            "查看相关医案 ›",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                InfoBanner(
                    "统计只用于复盘与假设生成；样本量、混杂与随访完整度不足时，不对外表述为疗效。",
                    PillTone.Gold,
                )
            }
        }

        item { DisclaimerLine() }
    }
}

@Composable
private fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // The clip comes before background so the fill follows the rounded shape. The click is placed
    // before padding so the padded area is tappable too.
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(DoctorShape.chip))
            .background(if (selected) DoctorPalette.jade else DoctorPalette.panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (selected) Color.White else DoctorPalette.inkFaint,
    )
}
