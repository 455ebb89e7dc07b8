/*
 * Renders a tool result card body as three stacked texts, subtitle, summary and a fixed open hint,
 * separated by 4 dp gaps and fading in emphasis.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.ClinicalTool

/** Body of a tool result card: subtitle, summary and the open hint. */
@Composable
internal fun ColumnScope.ToolSummaryContent(tool: ClinicalTool) {
    // Subtitle and summary are each cut at two lines, which keeps the card height bounded for long
    // tool descriptions.
    Text(
        text = tool.subtitle,
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
        maxLines = 2,
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
        text = tool.summary,
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
        maxLines = 2,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // The hint is styled in jade as a link but has no click handler of its own here.
    Text(
        text = "打开工具 ›",
        style = MaterialTheme.typography.labelMedium,
        color = DoctorPalette.jade,
    )
}
