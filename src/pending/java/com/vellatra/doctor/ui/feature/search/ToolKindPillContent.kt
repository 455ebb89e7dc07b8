/*
 * Renders the kind pill in a tool result card header, mapping the kind string to a tone through a
 * private helper.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.ClinicalTool

/** Header pill of a tool result card, toned by the tool kind. */
@Composable
internal fun RowScope.ToolKindPillContent(tool: ClinicalTool) {
    StatusPill(text = tool.kindLabel, tone = toolKindPillTone(tool.kind))
}

/**
 * Matching is exact, so any kind other than these three, such as "Calculator", falls back to Jade.
 */
private fun toolKindPillTone(kind: String): PillTone =
    when (kind) {
        "calculator" -> PillTone.Gold
        "reference" -> PillTone.Info
        "compat" -> PillTone.Risk
        else -> PillTone.Jade
    }
