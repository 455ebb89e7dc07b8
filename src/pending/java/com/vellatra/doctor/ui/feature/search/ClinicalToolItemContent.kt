/*
 * Draws the clinical tool at position i as a clickable SectionCard, with the tool's name as the
 * title and tool-specific leading and trailing slots. The click handler is a
 * ClinicalToolClickAction built from the tool, the trimmed query, prefs and recentDelegate. It is
 * remembered, so it is rebuilt only when one of its keys changes.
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
import com.vellatra.doctor.data.ClinicalTool

internal class ClinicalToolItemContent(
    private val items: List<ClinicalTool>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val onOpenClinicalTool: (ClinicalTool) -> Unit,
    private val recentDelegate: MutableState<*>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // i must be within the bounds of items, or the list lookup throws.
        val tool = items[i]
        SectionCard(
            modifier = Modifier.clickable(
                onClick = remember(trimmed, prefs, onOpenClinicalTool, tool) {
                    ClinicalToolClickAction(onOpenClinicalTool, tool, trimmed, prefs, recentDelegate)
                },
            ),
            title = tool.name,
            leading = { ClinicalToolCardLeading(tool) },
            trailing = { ClinicalToolCardTrailing(tool) },
        )
    }
}
