/*
 * Supplies the status pill shown in a prescription search result's row.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.Prescription
import com.vellatra.doctor.data.RxStatus

/**
 * Only RxStatus.PENDING gets the Gold tone; every other status gets Jade.
 */
internal fun PrescriptionStatusContent(
    rx: Prescription,
): @Composable RowScope.() -> Unit = {
    StatusPill(
        rx.status.label,
        if (rx.status == RxStatus.PENDING) PillTone.Gold else PillTone.Jade,
    )
}
