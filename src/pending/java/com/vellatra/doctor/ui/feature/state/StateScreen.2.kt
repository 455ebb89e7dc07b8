package com.vellatra.doctor.ui.feature.state

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.InstrumentProjection

// Draws the three layers (overall conclusion, axis hypotheses and local issues)
// of an instrument projection.
@Composable
private fun StructuredThreeLayers(projection: InstrumentProjection) {
    val o = projection.overall
    Column(Modifier.fillMaxWidth()) {
        // While the run is pending, none of the overall fields are shown, so no placeholder goal,
        // stage or burden can be mistaken for a result.
        if (o.pendingRun) {
            Text(
                "待运行算法：服务端尚未返回三层结论，本页不生成示例评分。",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            LayerValueRow("总神", "目标", o.goal.ifBlank { "待确认" })
            LayerValueRow("总神", "阶段", o.stage.ifBlank { "待确认" })
            LayerValueRow("总神", "负担", o.burden.ifBlank { "待确认" })
            Text(
                "证据 ${o.evidenceCount} 项 · 算法版本 ${o.algorithmVersion.ifBlank { "待确认" }}",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "轴神 · 待验证假设 ${projection.axis.size}",
            color = DoctorPalette.ink,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // An empty list shows a note instead of rows; nothing is filled in by default.
        if (projection.axis.isEmpty()) {
            Text(
                "无待验证假设；不由关联性生成默认假设。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // Only the first five hypotheses get rows, but the header above counts all of them, so
            // the count can exceed the rows shown.
            projection.axis.take(5).forEach { h ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tone keys off the raw status, while the pill text comes from statusLabel.
                    // "reviewed" is jade, "stale" and "rejected" are neutral, and every other
                    // value, including unknown or empty ones, falls to gold.
                    StatusPill(
                        h.statusLabel,
                        when (h.status) {
                            "reviewed" -> PillTone.Jade
                            "stale", "rejected" -> PillTone.Neutral
                            else -> PillTone.Gold
                        },
                    )
                    Spacer(Modifier.width(8.dp))
                    // Weight lets the text take the width left after the pill and wrap there.
                    Column(Modifier.weight(1f)) {
                        Text(
                            h.statement.ifBlank { "待补充假设正文" },
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            "证据 ${h.evidenceRefs.size} · 反证 ${h.counterRefs.size} · 混杂 ${h.confounderRefs.size}",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "藏神 · 具体问题 ${projection.local.size}",
            color = DoctorPalette.ink,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        if (projection.local.isEmpty()) {
            Text(
                "暂无藏神问题；需先完成四诊与观察。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        } else {
            // Same five-row cap as the axis list; the header still reports the full local count.
            projection.local.take(5).forEach { l ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Falls back from statement to metric to a placeholder, so the line is never
                    // blank.
                    Text(
                        l.statement.ifBlank { l.metric.ifBlank { "待确认" } },
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Metric is printed as is here, even when blank.
                    Text(
                        "${l.metric} · 证据 ${l.evidenceRefs.size} 项 · ${l.conclusionStatus}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
