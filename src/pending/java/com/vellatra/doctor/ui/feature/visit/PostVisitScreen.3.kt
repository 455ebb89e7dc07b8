package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.VisitRecord

// Text sections of the visit record: chief complaint, present illness, four examinations,
// the correction reason (only while a correction is in progress) and the review button.
@Composable
private fun ColumnScope.VisitTextSections(
    draftState: MutableState<RecordDraft>,
    isCorrectingState: MutableState<Boolean>,
    correctionReasonState: MutableState<String>,
    onCheckItems: () -> Unit,
) {
    DoctorField("主诉", draftState.value.chiefComplaint, singleLine = false, minLines = 2) {
        // Each edit replaces the draft with a copy rather than changing it in place, because
        // assigning a new value is what makes Compose recompose readers of this state.
        draftState.value = draftState.value.copy(chiefComplaint = it)
    }
    Spacer(Modifier.height(8.dp))
    DoctorField("现病史", draftState.value.presentIllness, singleLine = false, minLines = 3) {
        draftState.value = draftState.value.copy(presentIllness = it)
    }
    Spacer(Modifier.height(8.dp))
    DoctorField("四诊", draftState.value.fourExam, singleLine = false, minLines = 3) {
        draftState.value = draftState.value.copy(fourExam = it)
    }
    // The reason lives in its own state, outside the draft, and hiding the field does not clear
    // it, so text typed earlier comes back if correction is turned on again.
    if (isCorrectingState.value) {
        Spacer(Modifier.height(8.dp))
        DoctorField(
            "更正原因（必填，写入版本链）",
            correctionReasonState.value,
            placeholder = "例如：方药剂量录入有误，经核对原件后更正",
            singleLine = false,
            minLines = 2,
        ) { correctionReasonState.value = it }
    }
    Spacer(Modifier.height(8.dp))
    Text(
        "字段修改会留痕；未签前不进入正式病历。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(8.dp))
    GhostButton("逐项核对医案内容", onClick = onCheckItems)
}

private fun MutableState<RecordDraft>.updateExamination(text: String) {
    value = value.copy(examination = text)
}

/**
 * Only the formula is taken from the record; every other draft field stays as it was.
 */
private fun MutableState<RecordDraft>.applyFormula(record: VisitRecord) {
    value = value.copy(formula = record.formula)
}
