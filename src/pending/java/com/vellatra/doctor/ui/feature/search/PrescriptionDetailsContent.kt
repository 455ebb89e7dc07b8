/*
 * Builds the detail lines of a prescription search result: a summary line and a styled prompt to
 * open the prescription library.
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
import com.vellatra.doctor.data.Prescription

/**
 * Returns a ColumnScope lambda rather than drawing directly, so the caller decides where it goes.
 * The summary puts the item count, the dose count and the item names joined with "、" into one
 * line. For example, three items named A, B and C with doses 7 give "3 味 · 7 剂 · A、B、C". maxLines
 * 2 cuts off long name lists.
 */
internal fun PrescriptionDetailsContent(
    rx: Prescription,
): @Composable ColumnScope.() -> Unit = {
    Text(
        text =
            "${rx.items.size} 味 · ${rx.doses} 剂 · ${rx.items.joinToString(
                "、",
                transform = { it.name },
            )}",
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
        maxLines = 2,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = "进入处方库查看审方状态 ›",
        style = MaterialTheme.typography.labelMedium,
        color = DoctorPalette.jade,
    )
}
