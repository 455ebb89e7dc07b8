/*
 * Builds a column-scoped composable block that renders a visit record's detail lines. Order is
 * fixed: an optional chief complaint, then treatment and formula, then an optional amendment note,
 * a 4 dp gap, and a footer row with the encounter id and signing time.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.foundation.layout.Arrangement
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
import com.vellatra.doctor.data.VisitRecord

/**
 * The returned lambda captures record and reads its fields only when invoked inside a column, so
 * each record needs its own lambda.
 */
internal fun RecordDetailsContent(
    record: VisitRecord,
): @Composable ColumnScope.() -> Unit = {
    if (record.chiefComplaint.isNotBlank()) {
        // Blank complaints, including whitespace-only ones, skip this line entirely; when shown it
        // is cut to one line.
        Text("主诉：${record.chiefComplaint}", color = DoctorPalette.ink, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
    Text("治法：${record.treatment}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
    Text("方药：${record.formula}", color = DoctorPalette.inkSoft, maxLines = 2, style = MaterialTheme.typography.bodySmall)
    if (record.amendReason != null) {
        // Appears only when amendReason is non-null, even if it is empty; the gold colour sets it
        // apart from the soft-ink lines above.
        Text("更正 ${record.amendsRecordId}：${record.amendReason}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
    }
    Spacer(Modifier.height(4.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // weight(1f) gives the encounter id all leftover width, which pushes signedAt to the row's
        // right edge.
        Text(record.encounterId, modifier = Modifier.weight(1f), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Text(record.signedAt, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}
