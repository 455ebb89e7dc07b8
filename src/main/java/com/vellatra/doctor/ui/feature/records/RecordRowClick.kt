/*
 * Returns a row click handler: in selection mode it toggles the record id in the selected set,
 * otherwise it opens the record.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.VisitRecord

internal fun RecordRowClick(
    record: VisitRecord,
    onOpenRecord: (String) -> Unit,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
): () -> Unit = {
    if (selectionMode.value) {
        selected.value =
            if (selected.value.contains(record.id)) (selected.value - record.id) else (selected.value + record.id)
    } else {
        onOpenRecord(record.id)
    }
}
