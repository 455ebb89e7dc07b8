package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

// Section card content: decisions to make, the most needed evidence, supplement requests,
// the patient's questions and the symptom diary.
@Composable
private fun ColumnScope.PreVisitSection(
    decisions: List<PreDecision>,
    requests: List<String>,
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounter: Encounter,
    onProcess: () -> Unit,
    summary: String,
    state: MutableState<String?>,
) {
    for ((index, d) in decisions.withIndex()) {
        // The whole row opens the decision, so the trailing action label is a visual cue rather
        // than a separate target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { d.onOpen() }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "${index + 1}",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.width(16.dp),
            )
            Text(
                d.text,
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "${d.action} >",
                color = DoctorPalette.gold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // 最需要补的1项证据一键行。
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(DoctorPalette.card)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label and summary take the leftover width, keeping the action text
        // at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "最需要补的 1 项证据",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                summary,
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Here only the "去处理 >" label is clickable, not the whole evidence row as in the decision
        // rows above.
        Text(
            "去处理 >",
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clickable { onProcess() },
        )
    }
    Spacer(Modifier.height(8.dp))
    // With no requests the button is disabled and labelled as having nothing to collect; otherwise
    // the label carries the count, e.g. three requests give "请患者补采（3 项）".
    GhostButton(
        text = if (requests.isEmpty()) "本次无补采项" else "请患者补采（${requests.size} 项）",
        enabled = requests.isNotEmpty(),
        onClick = { requestSupplements(scope, model, encounter, requests, state) },
    )
    val status = state.value
    if (status != null) {
        // The colour comes from the message text alone: only a status starting with "已发送" shows in
        // jade, any other non-null status shows in the risk colour, so success messages written
        // into state must keep that prefix.
        Text(
            status,
            color = if (status.startsWith("已发送")) DoctorPalette.jade else DoctorPalette.risk,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
    // 患者最想问。
    if (encounter.patientQuestions.isEmpty()) {
        Text(
            "患者最想问：暂未提交（患者端资料包未填写）；可先查看患者已上传资料。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    } else {
        Text(
            "患者最想问：",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(top = 6.dp),
        )
        // Only the first three patient questions are listed, numbered from 1; any further ones are
        // not shown.
        for ((qi, q) in encounter.patientQuestions.take(3).withIndex()) {
            Text(
                "${qi + 1}. $q",
                color = DoctorPalette.ink,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
    // isBlank also treats a whitespace-only diary as not filled in.
    Text(
        if (encounter.symptomDiary.isBlank()) {
            "症状日记：暂未填写"
        } else {
            "症状日记：${encounter.symptomDiary}"
        },
        color = DoctorPalette.inkSoft,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 6.dp),
    )
    Text(
        "以上由本次主诉、风险、四诊/HDEB 缺口与缺失资料派生；只提示需要决定的事项，不替代医师判断。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 4.dp),
    )
}
