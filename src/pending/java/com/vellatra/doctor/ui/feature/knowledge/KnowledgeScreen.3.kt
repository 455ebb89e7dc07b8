package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.RwdInsight
import com.vellatra.doctor.data.RwdPattern

private fun insights(insights: MutableState<List<RwdInsight>>): List<RwdInsight> = insights.value

private fun patterns(patterns: MutableState<List<RwdPattern>>): List<RwdPattern> = patterns.value

/**
 * Holds an index into dayOptions, not a day count; the chips store the tapped position.
 */
private fun selectedDays(selectedDays: androidx.compose.runtime.MutableIntState): Int = selectedDays.intValue

private fun setSelectedDays(selectedDays: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedDays.intValue = value
}

private fun selectedMethod(selectedMethod: androidx.compose.runtime.MutableIntState): Int = selectedMethod.intValue

private fun setSelectedMethod(selectedMethod: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedMethod.intValue = value
}

private fun selectedOutcome(selectedOutcome: androidx.compose.runtime.MutableIntState): Int = selectedOutcome.intValue

private fun setSelectedOutcome(selectedOutcome: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedOutcome.intValue = value
}

private fun conclusionText(conclusionText: MutableState<String?>): String? = conclusionText.value

private fun setConclusionText(conclusionText: MutableState<String?>, value: String?) {
    conclusionText.value = value
}

@Composable
private fun RowScope.selectedDaysPill(
    dayOptions: List<Int>,
    selectedDays: MutableIntState,
) {
    // selectedDays must stay within 0 until dayOptions.size, or this lookup throws. An empty
    // dayOptions always fails here.
    StatusPill("${dayOptions[selectedDays(selectedDays)]} 天", PillTone.Neutral)
}

@Composable
private fun ColumnScope.filterChips(
    dayOptions: List<Int>,
    methodOptions: List<String>,
    outcomeOptions: List<String>,
    selectedDays: MutableIntState,
    selectedMethod: MutableIntState,
    selectedOutcome: MutableIntState,
) {
    Text("时间", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    // Labels are derived as "N 天" per option, so dayOptions [7, 30] shows "7 天" and "30 天". The
    // callback receives the chip position.
    OpsFilterChips(dayOptions.map { "$it 天" }, selectedDays(selectedDays)) { setSelectedDays(selectedDays, it) }
    Spacer(Modifier.height(8.dp))
    Text("主法", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    OpsFilterChips(methodOptions, selectedMethod(selectedMethod)) { setSelectedMethod(selectedMethod, it) }
    Spacer(Modifier.height(8.dp))
    Text("结局", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    OpsFilterChips(outcomeOptions, selectedOutcome(selectedOutcome)) { setSelectedOutcome(selectedOutcome, it) }
}

@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.insightSection(
    dayOptions: List<Int>,
    selectedDays: androidx.compose.runtime.MutableIntState,
    exportStatistics: (List<RwdInsight>, List<RwdPattern>) -> String,
    insights: MutableState<List<RwdInsight>>,
    patterns: MutableState<List<RwdPattern>>,
    conclusionText: MutableState<String?>,
) {
    SectionCard(
        title = "近 ${dayOptions[selectedDays(selectedDays)]} 天运行态",
        trailing = { StatusPill("RWD", PillTone.Neutral) },
    ) {
        // Two tiles per row; a lone tile keeps half the width.
        insights(insights).chunked(2).forEachIndexed { index, row ->
            if (index > 0) {
                // Adds the gap only between rows, never above the first one.
                Spacer(Modifier.height(8.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { insight ->
                    Column(Modifier.weight(1f)) {
                        StatTile(insight.value, insight.label, Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp))
                        Text(insight.detail, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                }
                if (row.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // The lists are read inside the click lambda, so the export uses the values current at tap
        // time. Each tap replaces the previous result.
        GhostButton("导出统计 CSV", onClick = { setConclusionText(conclusionText, exportStatistics(insights(insights), patterns(patterns))) })
        // When the value is null, neither the spacer nor the text is emitted, so nothing shows
        // before the first export.
        conclusionText(conclusionText)?.let { text ->
            Spacer(Modifier.height(6.dp))
            Text(text, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "导出仅含统计与证型汇总，不含患者姓名、联系方式与原始医案。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}
