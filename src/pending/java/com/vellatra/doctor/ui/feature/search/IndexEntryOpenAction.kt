package com.vellatra.doctor.ui.feature.search

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.data.KnowledgeIndexEntry

/** Click action of an index result: opens the entry in its matching screen. */
internal fun indexEntryOpenAction(
    entry: KnowledgeIndexEntry,
    onOpenFamousCase: (String) -> Unit,
    onOpenClassic: (String) -> Unit,
    onOpenKnowledgeBrowse: (Int, Int, String) -> Unit,
    trimmed: String,
    prefs: SharedPreferences,
    recentDelegate: MutableState<List<String>>,
): () -> Unit = {
    openIndexEntry(
        onOpenFamousCase,
        onOpenClassic,
        onOpenKnowledgeBrowse,
        trimmed,
        prefs,
        recentDelegate,
        entry,
    )
}
