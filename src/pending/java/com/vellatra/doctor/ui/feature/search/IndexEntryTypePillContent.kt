/*
 * Renders the type pill in an index result card header, showing the entry's own label and picking
 * a tone from its type string.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.KnowledgeIndexEntry

/** Header pill of an index result card, toned by the entry type. */
@Composable
internal fun RowScope.IndexEntryTypePillContent(entry: KnowledgeIndexEntry) {
    // Matching is exact and case-sensitive, so any unlisted type, such as "Herb", gets the Info
    // tone, the same as "case".
    StatusPill(
        text = entry.typeLabel,
        tone = when (entry.type) {
            "classic" -> PillTone.Jade
            "formula" -> PillTone.Gold
            "case" -> PillTone.Info
            "herb" -> PillTone.Neutral
            else -> PillTone.Info
        },
    )
}
