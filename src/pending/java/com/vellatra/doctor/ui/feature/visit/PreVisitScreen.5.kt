package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.TcmSynonyms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Saves only when no save is running and at least one of the two fields has text.
private fun submitIfFilled(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    complaintState: MutableState<String>,
    noteState: MutableState<String>,
    model: DoctorViewModel,
    encounter: Encounter,
    errorState: MutableState<String>,
    doneState: MutableState<Boolean>,
) {
    if (!isSaving(savingState) && (complaintText(complaintState).isNotBlank() || noteText(noteState).isNotBlank())) {
        // The flag is set before launching, so a second tap while the save coroutine is still
        // pending fails the isSaving check instead of saving twice.
        setSaving(savingState, true)
        scope.launch { preVisitSaveAction(model, encounter, complaintState, noteState, errorState, doneState, savingState) }
    }
}

private fun openPatient(onPatient: (String) -> Unit, encounter: Encounter) {
    onPatient(encounter.patient.id)
}

private fun openComplaint(onComplaint: (String) -> Unit, encounter: Encounter) {
    onComplaint(TcmSynonyms.fromComplaint(encounter.chiefComplaint))
}

@Composable
private fun LazyItemScope.trendSection(
    encounter: Encounter,
    doctorState: State<DoctorState>,
    onViewAll: () -> Unit,
) {
    // A patient with no entry in trends is treated the same as one with an empty list.
    val trends = currentDoctorState(doctorState).trends[encounter.patient.id] ?: emptyList()
    // Keeps the last seven entries in list order; with fewer than seven, all of them are kept and
    // the pill shows the real count.
    val recentTrends = trends.takeLast(7)
    SectionCard(
        title = "近 7 次设备观测",
        trailing = {
            StatusPill(
                text = if (recentTrends.isEmpty()) "暂无数据" else "${recentTrends.size} 次 · 只读",
                tone = if (recentTrends.isEmpty()) PillTone.Neutral else PillTone.Jade,
            )
        },
    ) {
        // average() of an empty list is NaN, so with no observations this branch shows text
        // instead of formatting NaN or substituting 0.
        if (recentTrends.isEmpty()) {
            Text(
                text = "暂无设备观测；不生成趋势，也不以 0 代替缺失。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Locale.CHINA fixes the decimal separator; for sleep hours 7.0, 6.5 and 8.0 the
                // average 7.17 shows as "7.2h".
                StatTile(
                    value = String.format(Locale.CHINA, "%.1f", recentTrends.map { it.sleepHours }.average()) + "h",
                    label = "平均睡眠",
                    modifier = Modifier.weight(1f),
                )
                StatTile(
                    value = String.format(Locale.CHINA, "%.1f", recentTrends.map { it.awaken }.average()),
                    label = "平均夜醒",
                    tone = PillTone.Gold,
                    modifier = Modifier.weight(1f),
                )
                // HRV is rounded to a whole number, so an average of 42.6 shows as "43ms".
                StatTile(
                    value = String.format(Locale.CHINA, "%.0f", recentTrends.map { it.hrv }.average()) + "ms",
                    label = "平均 HRV",
                    modifier = Modifier.weight(1f),
                )
            }
            Text(
                text = "按日聚合，来自用户端绑定设备；厂商推算项仅作趋势参考。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
                modifier = Modifier.padding(top = 6.dp),
            )
            Spacer(Modifier.height(8.dp))
            GhostButton(text = "查看完整趋势与检查报告", onClick = onViewAll)
        }
    }
}

private fun openEncounter(onOpen: (String) -> Unit, encounter: Encounter) {
    onOpen(encounter.id)
}
