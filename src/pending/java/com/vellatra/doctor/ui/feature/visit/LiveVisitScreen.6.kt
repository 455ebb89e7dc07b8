package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton

// Section card body of the live visit screen: preview-only transcription,
// analysis and assistant entry buttons, with the voice inquiry and HUD entries below them.
@Composable
private fun ColumnScope.LiveVisitSectionContent(
    onVoiceInquiry: () -> Unit,
    onHudClick: () -> Unit,
    onRealtimeTranscribe: () -> Unit,
    onRealtimeAnalyze: () -> Unit,
    onLowDisturbance: () -> Unit,
    onAssistantPreview: () -> Unit,
) {
    // This notice stays above the entries because none of them produce automatic conclusions.
    Text(
        "语音转写与实时分析尚未接入；以下入口为流程预览，不生成自动结论。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Equal weight gives each Box half the row width, less the 8dp gap, so both columns line
        // up across the two rows whatever the label length.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // The Box keeps the button at its own size, pinned to the top start of its half
            // instead of stretched across it.
            GhostButton(
                text = "实时转写（未接入）",
                onClick = { onRealtimeTranscribe() },
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "实时分析（未接入）",
                onClick = { onRealtimeAnalyze() },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "低干扰提示",
                onClick = { onLowDisturbance() },
            )
        }
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            GhostButton(
                text = "侍诊辅助（预览）",
                onClick = { onAssistantPreview() },
            )
        }
    }
    Spacer(Modifier.height(8.dp))
    // These two entries sit outside the rows, so each takes its own width rather than a half
    // column.
    GhostButton("语音问诊（未接入 ASR）", onClick = { onVoiceInquiry() })
    Spacer(Modifier.height(8.dp))
    GhostButton("医案眼镜 HUD（手机模拟）", onClick = { onHudClick() })
}
