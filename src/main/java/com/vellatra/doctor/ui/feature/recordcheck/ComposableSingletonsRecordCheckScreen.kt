/*
 * Holds the record-check screen's fixed Compose content as lambdas stored once in an object, so
 * every use shares one instance. Each slot takes no parameters. Column slots and row slots use the
 * ColumnScope or RowScope receiver of the parent that calls them.
 */
package com.vellatra.doctor.ui.feature.recordcheck

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

object ComposableSingletonsRecordCheckScreenKt {
    internal val draftHeader: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f is available only inside the Row's scope. It lets the text column
            // fill the width the pill leaves, which keeps the gold "待医师确认" (awaiting physician
            // confirmation) pill at the row's end however long the subtitle is.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "本次医案草稿",
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "由问诊与四诊资料整理；不生成辨证与方药，须逐项核对",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            StatusPill("待医师确认", PillTone.Gold)
        }
    }

    internal val notConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill("未接入", PillTone.Neutral)
    }

    /**
     * Shows two stacked lines, fading from inkSoft to inkFaint: the current state (no recording or
     * transcript), then the rule that applies once playback is connected.
     */
    internal val voicePlaybackNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            "本次接诊未录音，也无转写片段；录音、转写与回放能力尚未接入。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            "接入后原音片段须绑定本次接诊会话，回放同样写入访问审计。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    internal val appendOnlyPill: @Composable RowScope.() -> Unit = {
        StatusPill("只追加", PillTone.Jade)
    }
}
