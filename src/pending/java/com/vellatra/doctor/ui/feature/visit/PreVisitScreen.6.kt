package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.data.Encounter

// Quality summary block of the visit screen: exam counts, the progress bar, missing evidence,
// the capture session status and the action buttons.
@Composable
private fun ColumnScope.QualitySummarySection(
    enc: Encounter,
    collected: Int,
    onFillGaps: () -> Unit,
    onConsentOpen: () -> Unit,
    state: State<com.vellatra.doctor.data.DoctorState>,
    onActiveSenseOpen: () -> Unit,
    onFourExamOpen: () -> Unit,
) {
    // Only the exact tones "ok", "warn" and "missing" are counted. Items with any other tone
    // appear in none of the three totals, so the totals may add up to less than the item count.
    val okCount = enc.fourExam.count { it.qualityTone == "ok" }
    val warn = enc.fourExam.count { it.qualityTone == "warn" }
    val missing = enc.fourExam.count { it.qualityTone == "missing" }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("采集质量总览", style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
        Spacer(Modifier.weight(1f))
        // Gold appears only when some item is "missing". Items that only need recapture ("warn")
        // still leave the pill jade.
        StatusPill(
            if (enc.fourExam.isEmpty()) "未采集" else "$collected/${enc.fourExam.size} 已采",
            if (enc.fourExam.isEmpty()) PillTone.Neutral
            else if (missing > 0) PillTone.Gold
            else PillTone.Jade,
        )
    }
    Spacer(Modifier.height(6.dp))
    // When there are no exam items the bar is fixed at 0 so there is no division by zero.
    // Otherwise it shows collected over item count, so 3 of 4 gives 0.75. collected is passed in
    // and is not derived from okCount here.
    ThinProgress(if (enc.fourExam.isEmpty()) 0f else collected.toFloat() / enc.fourExam.size)
    Text(
        "合格 $okCount · 需复采 $warn · 待采集 $missing",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
        modifier = Modifier.padding(top = 4.dp),
    )
    Text(
        "证据缺口",
        style = MaterialTheme.typography.labelMedium,
        color = DoctorPalette.ink,
        modifier = Modifier.padding(top = 10.dp),
    )
    enc.missing.forEach { gap ->
        Text("· $gap", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
    }
    if (enc.missing.isEmpty()) {
        Text(
            "未记录待补项；未记录不等于资料完整。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkFaint,
        )
    }
    // The capture progress line appears only when captureFor returns a session for this encounter.
    state.value.captureFor(enc.id)?.let { session ->
        Spacer(Modifier.height(8.dp))
        Text(
            "补采进度 ${session.doneCount}/${session.tasks.size} · 必需未完成 ${session.blockedCount} · " +
                if (session.submitted) "已提交" else "未提交",
            style = MaterialTheme.typography.bodySmall,
            color = when {
                // Blocked required tasks are checked before submission, so a submitted session
                // that still has blocked tasks shows gold, not jade.
                session.blockedCount > 0 -> DoctorPalette.gold
                session.submitted -> DoctorPalette.jade
                else -> DoctorPalette.inkFaint
            },
        )
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("补齐缺口（采集与交接清单）") { onFillGaps() }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Equal weights give the two buttons the same width.
        Box(Modifier.weight(1f)) {
            GhostButton("主动感知补采") { onActiveSenseOpen() }
        }
        Box(Modifier.weight(1f)) {
            GhostButton("四诊采集") { onFourExamOpen() }
        }
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("分用途知情同意（录音 / 影像 / 脉波 / 教学 / 科研）") { onConsentOpen() }
    Text(
        "缺口不填造；补采后重新校验质量，未通过仍计入缺口。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
        modifier = Modifier.padding(top = 8.dp),
    )
}
