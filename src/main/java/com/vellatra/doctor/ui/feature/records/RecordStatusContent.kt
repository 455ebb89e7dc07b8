/*
 * Builds a row-scoped composable block of status pills for one record. In selection mode a
 * selected or unselected pill comes first, followed by a 4 dp spacer; the version and status pills
 * always follow, also separated by 4 dp.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.foundation.layout.Arrangement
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
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.data.VisitRecord

internal fun RecordStatusContent(
    record: VisitRecord,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
): @Composable RowScope.() -> Unit = {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Both MutableState values are read during composition, so toggling selection mode or the
        // selected set recomposes this row.
        if (selectionMode.value) {
            StatusPill(
                text = if (selected.value.contains(record.id)) "已选" else "选择",
                tone = if (selected.value.contains(record.id)) PillTone.Jade else PillTone.Neutral,
            )
            Spacer(Modifier.size(4.dp))
        }
        StatusPill(text = "v${record.version}", tone = PillTone.Neutral)
        Spacer(Modifier.size(4.dp))
        // Label and tone both come from record.status, so the pill text and colour always match.
        StatusPill(text = record.status.label, tone = record.status.tone())
    }
}
