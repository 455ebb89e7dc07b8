/*
 * Builds the detail block of a visit-record search result: two lines of clinical text and a footer
 * row with the encounter tail and the signing time.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.VisitRecord

/**
 * The treatment and formula lines are each capped at two lines.
 */
internal fun RecordDetailsContent(
    record: VisitRecord,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text = "治法：${record.treatment}",
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
        maxLines = 2,
    )
    Text(
        text = "方药：${record.formula}",
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
        maxLines = 2,
    )
    Spacer(Modifier.height(4.dp))
    Row {
        // takeLast(6) shows only the last six characters of encounterId. For example, "AB1234567"
        // shows "234567", and an id shorter than six shows whole.
        Text(
            text = "就诊号尾号 ${record.encounterId.takeLast(6)}",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
        // The weighted text before this one takes the free width, which pushes signedAt to the
        // row's end.
        Text(
            text = record.signedAt,
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}
