/*
 * Renders the detail block for one prescription inside a column. It draws a header row with a
 * fixed label and the signing time, then a summary line of item count, dose count and the amount
 * formatted by DoctorRepository.yuan. Below that come the item names joined through
 * RxLineNameLabel and the doctor line, and a shaded note box appears only when a review note
 * exists. All content is read from the Prescription passed to the constructor, and the method
 * keeps no state of its own.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.Prescription

class PrescriptionRowDetails(private val prescription: Prescription) {
    @Composable
    fun invoke(columnScope: ColumnScope) {
        // The weight(1f) on the label takes all remaining width, which pushes the timestamp to the
        // right edge of the row.
        Row {
            Text(
                "\u672c\u673a\u6784\u7535\u5b50\u5904\u65b9",
                modifier = Modifier.weight(1f),
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // Signed timestamp trimmed to minutes, ISO 'T' separator shown as a space
            Text(
                prescription.signedAt.take(16).replace('T', ' '),
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // One spacing value is used both before the summary and before the review note, so the two
        // gaps stay equal.
        val spacing = 6
        Spacer(Modifier.height(spacing.dp))
        // The line reads item count, then dose count, then the amount, separated by fixed escaped
        // glyphs; amountFen is handed unchanged to DoctorRepository.yuan for formatting.
        Text(
            "${prescription.items.size} \u5473 \u00b7 ${prescription.doses} \u5242 \u00b7 " + DoctorRepository.yuan(prescription.amountFen),
            color = DoctorPalette.ink,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Names are joined with a fixed separator using RxLineNameLabel as the transform, so an
        // empty item list gives an empty line.
        Text(
            prescription.items.joinToString("\u3001", transform = RxLineNameLabel),
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
        // The doctor name follows a fixed prefix.
        Text(
            "\u533b\u5e08\uff1a" + prescription.doctorName,
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        // This null check guards the non-null assertion below, and the spacer and the shaded box
        // are both skipped when there is no note.
        if (prescription.reviewNote != null) {
            Spacer(Modifier.height(spacing.dp))
            Text(
                prescription.reviewNote!!,
                modifier = Modifier.fillMaxWidth().background(DoctorPalette.jadeSoft).padding(8.dp),
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
