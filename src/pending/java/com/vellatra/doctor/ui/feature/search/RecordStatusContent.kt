/*
 * Supplies the status pill for a visit-record search result.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.data.VisitRecord

/**
 * Both the label and the tone come from record.status, with the tone mapped by the tone()
 * extension.
 */
internal fun RecordStatusContent(
    record: VisitRecord,
): @Composable RowScope.() -> Unit = {
    StatusPill(record.status.label, record.status.tone())
}
