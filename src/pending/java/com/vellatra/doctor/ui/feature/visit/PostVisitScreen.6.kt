package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton

// Section card body: record summary rows, read-and-confirm checkbox, CA notice and action buttons.
@Composable
private fun ColumnScope.postVisitSectionContent(
    visitState: MutableState<PostVisitDraft>,
    readConfirmed: MutableState<Boolean>,
    onArchive: () -> Unit,
    onCompareVersion: () -> Unit,
    onComplete: () -> Unit,
) {
    // The draft is read again on every recomposition, so edits to visitState show up in these
    // rows. The list order sets the row order.
    listOf(
        "主诉" to postVisitDraft(visitState).chiefComplaint,
        "辨证" to postVisitDraft(visitState).syndrome,
        "治法" to postVisitDraft(visitState).treatment,
        "方药" to postVisitDraft(visitState).formula,
        "医嘱" to postVisitDraft(visitState).advice,
    ).forEach { (label, value) ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The fixed 44.dp label width lines up the values of all five rows in one column.
            Text(
                text = label,
                modifier = Modifier.width(44.dp),
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            // weight(1f) gives the value whatever width the label leaves, so a long value wraps
            // inside the row instead of pushing past the card edge.
            Text(
                text = value,
                modifier = Modifier.weight(1f),
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The checked flag lives in the caller's readConfirmed state, so it is both read and
        // written through that state rather than held here.
        Checkbox(
            checked = isReadConfirmed(readConfirmed),
            onCheckedChange = { setReadConfirmed(readConfirmed, it) },
            colors = CheckboxDefaults.colors(checkedColor = DoctorPalette.jade),
        )
        Text(
            text = "我已阅读并确认本次医案内容；签署后正式归档并生成随访任务。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Spacer(modifier = Modifier.height(6.dp))
    Text(
        text = "机构 CA 与可信时间戳未接入；当前签署为本机/服务端记录，上线前须补齐实名签名与时间戳。",
        color = DoctorPalette.gold,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(modifier = Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // GhostButton takes no modifier here, so each button sits in a weighted Box to split the
        // row into two equal halves.
        Box(modifier = Modifier.weight(1f)) {
            GhostButton(
                text = "版本对比",
                onClick = onCompareVersion,
            )
        }
        Box(modifier = Modifier.weight(1f)) {
            GhostButton(
                text = "完成回执",
                onClick = onComplete,
            )
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    GhostButton(
        text = "医案归档与学术沉淀",
        onClick = onArchive,
    )
}
