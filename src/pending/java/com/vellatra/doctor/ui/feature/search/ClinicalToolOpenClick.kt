/*
 * Click handler for a clinical-tool search result: it records the trimmed query in recent
 * searches, then opens the tool by id.
 */
package com.vellatra.doctor.ui.feature.search

internal class ClinicalToolOpenClick(val onOpenClinicalTool: kotlin.String.() -> kotlin.Unit, val tool: com.vellatra.doctor.data.ClinicalTool, val trimmed: kotlin.String, val prefs: android.content.SharedPreferences, val recentDelegate: androidx.compose.runtime.MutableState<kotlin.collections.List<kotlin.String>>) : Function0<Unit> {
    override operator fun invoke() {
        // The query is saved before navigating, so it is stored even if the open call leaves the
        // screen.
        noteRecent(trimmed, prefs, recentDelegate)
        onOpenClinicalTool(tool.id)
    }
}
