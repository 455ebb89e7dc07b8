/*
 * Draws one knowledge entry of a lazy list as a clickable section card, with title, summary and
 * detail taken from the entry. The click handler is a KnowledgeEntryClickAction built from the
 * entry, the search text, the preferences, the three open callbacks and the shared recent list. It
 * is kept across recompositions until one of its remembered inputs changes.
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
import com.vellatra.doctor.data.KnowledgeIndexEntry

private class KnowledgeEntryItemContent(
    private val items: List<KnowledgeIndexEntry>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val onOpenFamousCase: (String) -> Unit,
    private val onOpenClassic: (String, String) -> Unit,
    private val onOpenKnowledgeBrowse: (String, String, String?) -> Unit,
    private val recent: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; the lazy list passes only indices below its item count,
        // so that count has to equal this list's size.
        val item = items[index]
        // Rebuilt only when the entry, the query text, the preferences or one of the callbacks
        // changes.
        val onPress =
            remember(
                    trimmed,
                    prefs,
                    onOpenFamousCase,
                    onOpenClassic,
                    onOpenKnowledgeBrowse,
                    item,
                ) {
                    KnowledgeEntryClickAction(
                        item = item,
                        onOpenFamousCase = onOpenFamousCase,
                        onOpenClassic = onOpenClassic,
                        onOpenKnowledgeBrowse = onOpenKnowledgeBrowse,
                        trimmed = trimmed,
                        prefs = prefs,
                        recent = recent,
                    )
                }
        SectionCard(
            modifier = Modifier.clickable(onClick = onPress),
            title = item.title,
            summary = KnowledgeEntrySummaryContent(item = item),
            detail = KnowledgeEntryDetailContent(item = item),
        )
    }
}
