/*
 * Renders a doctor's per-encounter view of a patient's history in three tabs: sleep and HRV
 * trends, uploaded examination documents, and medication. The screen looks up the encounter by id
 * in the view model's state flow. If it is not there, the screen shows only a top bar and a
 * not-found message. Trend points come from the state's trends map, keyed by the encounter's
 * patient id, so every encounter of one patient shows the same history. Two remembered integers,
 * the tab and the time range, decide what is drawn; MetricCard lays out one averaged figure and
 * BetaTag marks the top bar.
 */
package com.vellatra.doctor.ui.feature.trends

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

/** 历史趋势、检查报告与用药记录(3 tab)。 */
@Composable
fun TrendsScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState makes the whole screen recompose each time vm.state emits, so the encounter
    // lookup and all derived values below are recomputed from the latest snapshot.
    val s by vm.state.collectAsState()
    // Matching is by encounter id only; if two encounters shared an id, the first in list order
    // would win.
    val enc = s.encounters.firstOrNull { it.id == encounterId }
    var range by remember { mutableIntStateOf(0) }   // 0 近6月 / 1 近1年 / 2 全部
    // Index into the three top-level SegmentedPills labels, 0 to 2. Both tab and range live in
    // remember, so switching tabs keeps the chosen range; the values are lost when the screen
    // leaves composition.
    var tab by remember { mutableIntStateOf(0) }

    // The early return skips all later lookups, so every branch below can use enc without null
    // checks.
    if (enc == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("历史趋势与检查报告", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint,
                modifier = Modifier.padding(20.dp))
        }
        return
    }

    // 该患者的趋势记录
    val trends = s.trends[enc.patient.id] ?: emptyList()
    // 近 6 个月 → 取最近 3 个数据点展示;其余 → 全量
    val visible = if (range == 0) trends.takeLast(3) else trends
    // All three averages use the full trends list, not visible, so changing the range never
    // changes the metric cards or the chart's average pill. They are null only for an empty list,
    // and they are formatted only in the non-empty branch, so "%.1f" never receives null.
    val avgSleep = if (trends.isEmpty()) null
        else trends.map { it.sleepHours.toDouble() }.average().toFloat()
    val avgAwaken = if (trends.isEmpty()) null
        else trends.map { it.awaken.toDouble() }.average().toFloat()
    // toInt truncates toward zero: HRV values 42 and 45 average 43.5 and display as 43 ms.
    val avgHrv = if (trends.isEmpty()) null
        else trends.map { it.hrv.toDouble() }.average().toInt()

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "历史趋势与检查报告",
            subtitle = "${enc.patient.name} · 就诊尾号 ${enc.id.takeLast(6)}",
            onBack = onBack, trailing = { BetaTag() },
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 患者确认卡
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(enc.patient.name, 40)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${enc.patient.name} · ${enc.patient.gender} · ${enc.patient.age}岁",
                            color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(enc.patient.tag, color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // The count covers every trend record, not only the points visible under the
                    // current range.
                    StatusPill(
                        if (trends.isEmpty()) "暂无记录" else "${trends.size} 次记录",
                        if (trends.isEmpty()) PillTone.Neutral else PillTone.Jade,
                    )
                }
            }

            SegmentedPills(listOf("趋势和历史变化", "检查报告", "用药记录"), tab) { tab = it }

            // The three tab checks are independent ifs, and tab holds exactly one value, so only
            // one section renders; the footer at the end shows under every tab.
            if (tab == 0) {
                SegmentedPills(listOf("近 6 个月", "近 1 年", "全部"), range) { range = it }

                // With no records, both the range pills and the closing vitals card still render;
                // only the metric cards and bars are replaced.
                if (trends.isEmpty()) {
                    SectionCard(
                        title = "睡眠与 HRV 趋势",
                        trailing = { StatusPill("暂无该患者历史记录", PillTone.Neutral) },
                    ) {
                        Text("随日志与可穿戴同步后回放(当前仅展示本次)",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall)
                    }
                } else {
                    // 指标卡(全部记录的均值)
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        MetricCard("平均睡眠", "%.1f h".format(avgSleep), "目标 7–8 h", Modifier.weight(1f))
                        MetricCard("平均夜醒", "%.1f 次".format(avgAwaken), "本次区间均值", Modifier.weight(1f))
                        MetricCard("平均 HRV", "${avgHrv} ms", "本次区间均值", Modifier.weight(1f))
                    }

                    // 睡眠趋势柱(高度按 sleepHours / 8 h 比例)
                    SectionCard(
                        title = "睡眠质量（小时）",
                        trailing = {
                            StatusPill("平均 %.1f 小时".format(avgSleep), PillTone.Neutral)
                        },
                    ) {
                        // Every bar column gets weight 1 inside a fixed 120 dp row, so the bars
                        // split the width equally and grow narrower as more points are visible
                        // under the longer ranges.
                        Row(
                            Modifier.fillMaxWidth().height(120.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            visible.forEach { pt ->
                                val cap = 8f
                                Column(
                                    Modifier.weight(1f),
                                    verticalArrangement = Arrangement.Bottom,
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("%.1f".format(pt.sleepHours),
                                        color = DoctorPalette.inkSoft,
                                        style = MaterialTheme.typography.labelSmall)
                                    Spacer(Modifier.height(4.dp))
                                    // Bar height is sleepHours / 8 × 70 dp: 6 h gives 52.5 dp and
                                    // 8 h gives 70 dp. Values above 8 h are not clamped, so they
                                    // draw taller than 70 dp while the row keeps the remaining 50
                                    // dp for the value text and the two labels underneath.
                                    Box(
                                        Modifier.fillMaxWidth()
                                            .height((pt.sleepHours / cap * 70f).dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(DoctorPalette.jadeMid),
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Text(pt.label, color = DoctorPalette.inkFaint,
                                        style = MaterialTheme.typography.labelSmall)
                                    Text("HRV ${pt.hrv}", color = DoctorPalette.inkFaint,
                                        style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("睡眠由患者日志与可穿戴设备合并；缺失日期不插值，避免伪造连续趋势。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }

                SectionCard(
                    title = "体征与检验",
                    trailing = { StatusPill("机构源待接入", PillTone.Neutral) },
                ) {
                    Text("心率/体温/血氧趋势待检查结构化数据与接口接入（chat-assistant 暂无此数据模型）",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall)
                }
            }

            if (tab == 1) {
                SectionCard(
                    title = "本次检查资料",
                    trailing = {
                        StatusPill(
                            "${enc.documents.size} 份",
                            if (enc.documents.isEmpty()) PillTone.Neutral else PillTone.Jade,
                        )
                    },
                ) {
                    if (enc.documents.isEmpty()) {
                        Text("本次未收到患者上传的检查资料。",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Each entry is shown as plain text with the same "patient upload" pill;
                        // duplicate strings produce duplicate rows.
                        enc.documents.forEach { d ->
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(d, color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f))
                                StatusPill("患者上传", PillTone.Neutral)
                            }
                        }
                    }
                    // This note sits outside the empty check, so it appears whether or not
                    // documents exist.
                    Text("报告数值须经机构接口拉取并标注来源与采集时间；当前仅展示文件清单，不解析数值。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }

            if (tab == 2) {
                SectionCard(
                    title = "用药记录",
                    trailing = { StatusPill("机构源待接入", PillTone.Neutral) },
                ) {
                    Text("当前用药", color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall)
                    // ifBlank also catches whitespace-only text, so a medication field of spaces
                    // shows the fallback line rather than an apparently empty row.
                    Text(enc.medication.ifBlank { "本次未记录合并用药" },
                        color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("药师审方与调方记录待接入；当前仅展示患者自报与已签署处方，不推断依从性。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall)
                }
            }

            Text("趋势只用于复诊对比，不作为独立诊断依据；异常值须结合本次四诊与检验复核。",
                color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Shows one labelled figure with a caption on a rounded card. The caller's modifier is applied
 * before clip, background and padding, so a weight passed from the metric row sizes the card and
 * the rounding and fill follow that size.
 */
@Composable
private fun MetricCard(title: String, value: String, sub: String, modifier: Modifier = Modifier) {
    Column(
        modifier.clip(RoundedCornerShape(12.dp)).background(DoctorPalette.card).padding(12.dp),
    ) {
        Text(title, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Text(value, color = DoctorPalette.ink, style = MaterialTheme.typography.titleLarge)
        Text(sub, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/** 试行功能标记。 */
@Composable
private fun BetaTag() {
    StatusPill("Beta", PillTone.Gold)
}
