/*
 * Holds the voice screen's composable lambdas: a neutral pill for a row and a column listing three
 * capabilities, each marked not connected, followed by a note. As fields of a singleton, each
 * lambda is built once and the same instance goes to every caller.
 */
package com.vellatra.doctor.ui.feature.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Compose 单例（缓存）。
 */
object ComposableSingletonsVoiceScreenKt {
    /**
     * Needs a RowScope receiver, so it can only be called inside a Row.
     */
    internal val notConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill("未接入", PillTone.Neutral)
    }

    /**
     * Needs a ColumnScope receiver; each label and status pair becomes one row, and the closing
     * note says the top bar uses the same status wording and that unconnected capabilities produce
     * no real clinical results.
     */
    internal val capabilityStatusRows: @Composable ColumnScope.() -> Unit = {
        for ((label, status) in listOf(
            "语音识别（ASR）" to "未接入",
            "意图理解" to "未接入",
            "实时分析与建议" to "未接入",
        )) {
            // Top alignment keeps the status level with a label's first line when the label wraps.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 120 dp width makes every status start at the same horizontal position.
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                    modifier = Modifier.width(120.dp),
                )
                // Every status is drawn in the risk colour.
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.risk,
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "页面顶栏与「能力状态总览」使用同一口径；未接入能力不产生真实诊疗结果。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}
