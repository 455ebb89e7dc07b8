/*
 * Click handler for a visit-record search result: it records the trimmed query, then opens the
 * record by its id.
 */
package com.vellatra.doctor.ui.feature.search

internal class RecordOpenClick(val onOpenRecord: kotlin.String.() -> kotlin.Unit, val record: com.vellatra.doctor.data.VisitRecord, val trimmed: kotlin.String, val prefs: android.content.SharedPreferences, val recentDelegate: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlin.String>>) : Function0<Unit> {
    override operator fun invoke() {
        // The recent list is updated first, so the query is kept whatever the navigation does.
        noteRecent(trimmed, prefs, recentDelegate)
        onOpenRecord(record.id)
    }
}
