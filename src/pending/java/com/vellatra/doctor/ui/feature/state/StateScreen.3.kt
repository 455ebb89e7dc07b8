package com.vellatra.doctor.ui.feature.state

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette

// One layer row: a fixed-width label beside its caption and value.
@Composable
private fun LayerValueRow(label: String, unit: String, value: String) {
    // Top alignment keeps the label level with the caption when the value wraps onto several
    // lines.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 48dp width keeps every row's value column aligned, whatever the label length.
        Text(
            text = label,
            color = DoctorPalette.jade,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.width(48.dp),
        )
        // weight(1f) gives this column all width left after the 48dp label, so long values wrap
        // instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = unit,
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // Values still awaiting confirmation are highlighted.
            Text(
                text = value,
                color = if (value == "待确认") DoctorPalette.gold else DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
