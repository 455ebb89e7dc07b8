/*
 * Draws one rounded, tinted row: the patient name, then a shortened visit id, a shortened case id
 * and a status pill, each added only when its argument is non-null. The name is tappable only when
 * onClick is given.
 */
package com.vellatra.doctor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * 置顶的上下文条：当前患者 + 就诊（可选）+ 医案（可选）+ 状态（可选）。
 * [onClick] 非空时患者名可点击。
 */
@Composable
fun ContextBar(
    patient: String,
    modifier: Modifier = Modifier,
    visitId: String? = null,
    caseId: String? = null,
    statusText: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Clipping before the background makes the tint follow the 8 dp corners. The padding comes
    // last, so it insets the content inside the tint.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(DoctorPalette.inkWashStrong)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            patient,
            style = MaterialTheme.typography.labelMedium,
            color = DoctorPalette.jade,
            modifier = if (onClick != null) {
                // Clipping before clickable keeps the press ripple inside the 6 dp corners. When
                // onClick is null, a plain Modifier leaves the name inert.
                Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable { onClick() }
                    .padding(horizontal = 2.dp)
            } else {
                Modifier
            },
        )
        if (visitId != null) {
            // takeLast(6) keeps the final six characters, so "abc123456789" shows as "…456789".
            // Shorter ids appear whole.
            Text("就诊 …${visitId.takeLast(6)}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        if (caseId != null) {
            Text("· 医案 …${caseId.takeLast(6)}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        if (statusText != null) {
            // The weighted spacer takes all leftover width and pushes the pill to the right edge.
            Spacer(Modifier.weight(1f))
            StatusPill(statusText, PillTone.Jade)
        }
    }
}
