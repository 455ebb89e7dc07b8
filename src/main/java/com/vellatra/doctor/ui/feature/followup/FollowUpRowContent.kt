/*
 * Draws the status pills for one follow-up row from the shared selection-mode, selected and
 * escalated states, all keyed by encounterId, so the pills redraw when those sets change
 * elsewhere.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.FollowUp

// Status pills of a follow-up row: selection state, remaining days, escalation and risk markers.
internal class FollowUpRowContent(
    private val f: FollowUp,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val escalated: MutableState<Set<String>>,
            ) {
    @Composable
    fun invoke(rowScope: RowScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
        // Reading the value during composition makes the row redraw whenever selection mode is
        // switched.
        val selectionMode = selectionMode.value
        if (selectionMode) {
            StatusPill(if (f.encounterId in selected.value) "\u5df2\u9009" else "\u9009\u62e9", if (f.encounterId in selected.value) PillTone.Jade else PillTone.Neutral)
            Spacer(Modifier.size(4.dp))
        }
        // The tone uses a wider bound than the label: remainDays 2 gives the count label in Gold,
        // 0 or less gives the fixed label in Gold, and 5 gives the count in Jade.
        StatusPill(if (f.remainDays <= 0) "\u5df2\u5230\u671f" else "\u8fd8\u5269 ${f.remainDays} \u5929", if (f.remainDays <= 3) PillTone.Gold else PillTone.Jade)
        if (f.encounterId in escalated.value) {
            Spacer(Modifier.size(4.dp))
            StatusPill("\u5df2\u5347\u7ea7", PillTone.Risk)
        }
        // A red flag outranks an adverse reaction, so at most one of these two pills appears.
        if (f.redFlag) {
            Spacer(Modifier.size(4.dp))
            StatusPill("\u7ea2\u65d7", PillTone.Risk)
        } else if (f.adverseReaction) {
            Spacer(Modifier.size(4.dp))
            StatusPill("\u6709\u4e0d\u9002", PillTone.Gold)
        }
    }
}
}
