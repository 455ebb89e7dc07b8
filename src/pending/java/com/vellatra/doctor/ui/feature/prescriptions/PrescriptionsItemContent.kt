/*
 * Renders one lazy-list row per prescription as a clickable section card. The shared
 * selection-mode flag and selected-id set are handed to both the click action and the subtitle
 * builder.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.Prescription

// 处方列表项：可点击的卡片，标题为患者名与处方编号中数字的后四位。
private class PrescriptionsItemContent(
    private val items: List<Prescription>,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val prescription = items[index]
        val onClick = { prescriptionClickAction(prescription, selectionMode, selected) }
        val card: Modifier = Modifier.clickable(onClick = onClick)
        // The title keeps only the id's digits, then the last four: id "A1B23C456" gives "123456",
        // shown as "3456"; fewer than four digits are shown whole.
        SectionCard(
            modifier = card,
            title = prescription.patientName + " · 尾号 " + prescription.id
                .filter { it.isDigit() }
                .takeLast(4),
            subtitle = prescriptionBody(prescription, selectionMode, selected),
            footer = prescriptionFooter(prescription)
        )
    }
}
