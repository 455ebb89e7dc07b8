package com.vellatra.doctor.ui.feature.search

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

/** Click action of a knowledge result: records the query as recent, then opens the item. */
internal fun recentNoteAction(
    onOpenKnowledge: (Int) -> Unit,
    index: Int,
    trimmed: String,
    prefs: SharedPreferences,
    recentDelegate: MutableState<List<String>>,
): () -> Unit = {
    noteRecent(trimmed, prefs, recentDelegate)
    onOpenKnowledge(index)
}
