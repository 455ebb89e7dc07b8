/*
 * Renders one patient row in a lazy list. It takes the summary at `index`, uses its latest
 * encounter, and looks up that patient's ops profile by patient id. The row shows the avatar,
 * name, reason, counts, four-exam progress and an optional ops line, with a status pill and an
 * archive link on the right. The caller owns `batchMode` and `batchSelected`, so a write here
 * recomposes every row that reads them. A divider follows each row except the last visible one.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.OpsProfile

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.PatientItemContent(
    items: List<PatientSummary>,
    index: Int,
    opsProfiles: Map<String, OpsProfile>,
    onOpenCockpit: (Encounter) -> Unit,
    onOpenPatient: (Encounter) -> Unit,
    visibleSummaries: List<PatientSummary>,
    batchMode: MutableState<Boolean>,
    batchSelected: MutableState<Set<String>>,
) {
    // `index` must lie within `items`, or this throws.
    val item = items[index]
    val encounter = item.latest
    // A null result means the patient has no ops profile. That changes where a tap goes and hides
    // the ops line.
    val ops = opsProfiles[encounter.patient.id]
    // The batch states are not keys because the lambda reads their `.value` when clicked, so it
    // always sees the current mode and selection.
    val onClick = remember(encounter, ops, onOpenCockpit, onOpenPatient) {
        {
            // In batch mode a tap toggles the selection instead of navigating
            if (batchMode.value) {
                val id = encounter.patient.id
                // A new set is assigned rather than mutated so the state change triggers
                // recomposition. For example, {a} becomes {} when tapping a, and {a, b} when
                // tapping b.
                batchSelected.value =
                    if (id in batchSelected.value) batchSelected.value - id else batchSelected.value + id
            } else if (ops != null) {
                onOpenCockpit(encounter)
            } else {
                onOpenPatient(encounter)
            }
        }
    }
    // Ids left in the set do not highlight the row once batch mode is off.
    val selected = batchMode.value && batchSelected.value.contains(encounter.patient.id)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .background(
                when {
                    // The selection highlight takes precedence over the attention background.
                    selected -> DoctorPalette.jadeSoft
                    item.attention -> attentionRowBackground
                    else -> Color.Transparent
                },
            )
            .padding(vertical = 10.dp, horizontal = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Avatar(encounter.patient.name, 42)
        Spacer(Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    encounter.patient.name,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                encounter.reason,
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkSoft,
                maxLines = 2,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "就诊 ${item.visits} 次 · 医案 ${item.signed} 份",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // `fc` counts exam entries whose `qualityTone` is anything but "missing".
            val fc = encounter.fourExam.count { it.qualityTone != "missing" }
            // With three entries and one missing, this shows "四诊 2/3". The attention suffix joins
            // only the else branch, so an empty list shows "四诊未录入" without it.
            Text(
                if (fc == 0 && encounter.fourExam.isEmpty()) "四诊未录入" else "四诊 $fc/${encounter.fourExam.size}" + if (item.attention) " · 需关注" else "",
                style = MaterialTheme.typography.labelSmall,
                color = if (item.attention) DoctorPalette.risk else DoctorPalette.inkFaint,
            )
            // Shows the stage label, ready domains out of 4 and active methods out of 5.
            ops?.let {
                Text(
                    "${it.stage.label} · ${it.readyDomainCount}/4 域 · ${it.activeMethods.size}/5 法",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.jade,
                )
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            StatusPill(encounter.status.label, encounter.status.tone())
            Spacer(Modifier.height(4.dp))
            // The archive link always opens the patient screen, even in batch mode or when an ops
            // profile exists. Its own clickable takes the tap instead of the row's handler.
            val onArchive = remember(onOpenPatient, encounter) {
                { onOpenPatient(encounter) }
            }
            Text(
                "档案",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
                modifier = Modifier
                    .clip(RoundedCornerShape(DoctorShape.tag))
                    .clickable(onClick = onArchive)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
    }
    // The check uses `visibleSummaries` rather than `items`. If that list is empty its `lastIndex`
    // is -1, so every row gets a divider.
    if (index != visibleSummaries.lastIndex) {
        Box(Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .height(1.dp)
            .background(DoctorPalette.line))
    }
}
