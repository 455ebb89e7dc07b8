/*
 * Draws the knowledge entry at position i as a clickable SectionCard titled with item.title. Each
 * element pairs an entry with an index, and the click handler, a KnowledgeClickAction also holding
 * the trimmed query, prefs and recentDelegate, passes that index on. The handler is remembered, so
 * it is rebuilt only when one of its keys changes.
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
import com.vellatra.doctor.data.KnowledgeItem

internal class KnowledgeItemContent(
    private val items: List<IndexedValue<KnowledgeItem>>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val onOpenKnowledge: (Int) -> Unit,
    private val recentDelegate: MutableState<*>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // The index given to the click action comes from the IndexedValue, not from i, so it can
        // differ from the row's position in this list.
        val (index, item) = items[i]
        SectionCard(
            modifier = Modifier.clickable(
                onClick = remember(trimmed, prefs, onOpenKnowledge, index) {
                    KnowledgeClickAction(onOpenKnowledge, index, trimmed, prefs, recentDelegate)
                },
            ),
            title = item.title,
            leading = { KnowledgeCardLeading(item) },
            trailing = { KnowledgeCardTrailing(item) },
        )
    }
}
