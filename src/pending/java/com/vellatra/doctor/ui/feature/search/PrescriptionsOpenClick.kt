/*
 * Click handler for the prescriptions result: it records the trimmed query and then opens the
 * prescription list.
 */
package com.vellatra.doctor.ui.feature.search

internal class PrescriptionsOpenClick(val onOpenPrescriptions: () -> Unit, val trimmed: kotlin.String, val prefs: android.content.SharedPreferences, val recentDelegate: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlin.String>>) : Function0<Unit> {
    override operator fun invoke() {
        // This call takes no id, since the whole list opens.
        noteRecent(trimmed, prefs, recentDelegate)
        onOpenPrescriptions()
    }
}
