package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.RecordDraft

/**
 * Preset chips for 7, 14 and 30 days plus a custom entry. Picking a day rewrites draft.notes with
 * a fixed follow-up sentence.
 */
@Composable
private fun ColumnScope.VisitDayPicker(
    customDaysText: MutableState<String>,
    selectedDays: MutableIntState,
    draft: MutableState<RecordDraft>,
    customSelected: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(7, 14, 30).forEach { days ->
            Text(
                text = "$days 天",
                style = MaterialTheme.typography.labelMedium,
                color = if (!customSelected.value && selectedDays.intValue == days) Color.White else DoctorPalette.inkSoft,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (!customSelected.value && selectedDays.intValue == days) DoctorPalette.jade else DoctorPalette.inkWashStrong,
                    )
                    .clickable {
                        // customDaysText is kept, so switching back to custom shows the last typed
                        // value again.
                        customSelected.value = false
                        selectedDays.intValue = days
                        val text = "${days} 天后复诊，携带睡眠日志与监测记录。"
                        // Replaces the whole notes text, so any earlier edits to notes are lost.
                        draft.value = draft.value.copy(notes = text)
                    }
                    .padding(vertical = 10.dp),
            )
        }
        // Choosing custom leaves selectedDays and notes unchanged until a valid number is typed.
        Text(
            text = "自定义",
            style = MaterialTheme.typography.labelMedium,
            color = if (customSelected.value) Color.White else DoctorPalette.inkSoft,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    if (customSelected.value) DoctorPalette.jade else DoctorPalette.inkWashStrong,
                )
                .clickable { customSelected.value = true }
                .padding(vertical = 10.dp),
        )
    }
    if (customSelected.value) {
        Spacer(Modifier.height(8.dp))
        DoctorField(
            label = "自定义复诊天数（1–180）",
            value = customDaysText.value,
            placeholder = "如 21",
            onValueChange = { raw ->
                // Keeps at most three digits; the selection only follows values within 1..180.
                val cleaned = raw.filter { it.isDigit() }.take(3)
                customDaysText.value = cleaned
                val parsed = cleaned.toIntOrNull()
                if (parsed != null && parsed in 1..180) {
                    // Out-of-range input such as "0" or "181" keeps the previous days and notes.
                    selectedDays.intValue = parsed
                    val text = "${parsed} 天后复诊，携带睡眠日志与监测记录。"
                    draft.value = draft.value.copy(notes = text)
                }
            },
        )
        // Blank input shows no error. Since the text holds only digits, a non-blank value always
        // parses, so the message shows just for values outside 1..180.
        if (customDaysText.value.isNotBlank()) {
            val parsed = customDaysText.value.toIntOrNull()
            if (parsed == null || parsed !in 1..180) {
                Text(
                    text = "请输入 1–180 之间的天数。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.risk,
                )
            }
        }
    }
}

// Adds the day to the selection if absent, removes it otherwise.
private fun toggleMonitorDay(selected: MutableState<Set<Int>>, day: Int) {
    selected.value = if (selected.value.contains(day)) selected.value - day else selected.value + day
}
