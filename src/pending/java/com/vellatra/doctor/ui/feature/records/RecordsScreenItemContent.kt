/*
 * Draws one row of a lazy records list. It looks up the visit record by index, builds a click
 * handler remembered per record and callback, then draws a SectionCard with a title and body. The
 * handler and title builder receive the same selectionMode and selected state holders, so clicks
 * and the title read one shared selection state.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.VisitRecord

// Content of one row in the records list: a clickable card for the visit record at the given index.
internal class RecordsScreenItemContent(
    private val items: List<VisitRecord>,
    private val onOpenRecord: (VisitRecord) -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so callers must pass
        // indices below the list size.
        val record = items[index]
        val modifier = Modifier
        // Keyed on record and onOpenRecord only, so the handler is rebuilt when either changes;
        // the two state holders are passed by reference, not as keys.
        val onClick = remember(record, onOpenRecord) {
            recordClickHandler(record, onOpenRecord, selectionMode, selected)
        }
        // The card text joins patient name and syndrome with a middle dot; for example, name "A"
        // and syndrome "B" give "A · B".
        SectionCard(modifier.clickable(onClick = onClick), "" + record.patientName + " · " + record.syndrome, { recordCardTitle(record, selectionMode, selected) }, content = { recordCardBody(record) })
    }
}
