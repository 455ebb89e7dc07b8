/*
 * Draws one visit record of a lazy list as a clickable section card whose summary and detail come
 * from the record. The click handler is a VisitRecordClickAction built from the record, the search
 * text, the preferences, the open callback and the shared recent list. It is remembered until the
 * query, the preferences, the callback or the record changes.
 */
package com.vellatra.doctor.ui.feature.search

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.VisitRecord

private class VisitRecordItemContent(
    private val items: List<VisitRecord>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val onOpenRecord: (String) -> Unit,
    private val recent: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onPress =
            remember(trimmed, prefs, onOpenRecord, item) {
                VisitRecordClickAction(
                    onOpenRecord = onOpenRecord,
                    item = item,
                    trimmed = trimmed,
                    prefs = prefs,
                    recent = recent,
                )
            }
        // The title joins patientName and syndrome with " · ", so a record with patientName A and
        // syndrome B shows "A · B".
        SectionCard(
            modifier = Modifier.clickable(onClick = onPress),
            title = "${item.patientName} · ${item.syndrome}",
            summary = VisitRecordSummaryContent(item = item),
            detail = VisitRecordDetailContent(item = item),
        )
    }
}
