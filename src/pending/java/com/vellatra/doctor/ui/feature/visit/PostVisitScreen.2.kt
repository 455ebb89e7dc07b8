package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.VisitRecord
import com.vellatra.doctor.data.getMetaLine

/**
 * Each accessor below reads or writes one state holder's value and has no other effect.
 */
private fun draftValue(state: MutableState<RecordDraft>): RecordDraft = state.value

private fun searchValue(state: MutableState<String>): String = state.value

private fun selectedIndexValue(state: MutableIntState): Int = state.intValue

private fun draftTextValue(state: MutableState<String>): String = state.value

private fun openFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setOpenFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedIdsValue(state: MutableState<Set<Int>>): Set<Int> = state.value

private fun editFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setEditFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun saveFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun titleText(state: MutableState<String>): String = state.value

private fun correctionMode(state: MutableState<Boolean>): Boolean = state.value

private fun setCorrectionMode(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun filterText(state: MutableState<String>): String = state.value

private fun confirmFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun dismissFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDismissFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun correctFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setCorrectFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pageIndex(state: MutableIntState): Int = state.intValue

private fun rulesValue(state: MutableState<PrescriptionRules>): PrescriptionRules = state.value

private fun menuFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun noteText(state: MutableState<String>): String = state.value

private fun saveIfChangedThen(
    draft: RecordDraft,
    signed: Boolean,
    model: DoctorViewModel,
    sessionId: String,
    onSign: () -> Unit,
    savedDraft: MutableState<RecordDraft>,
) {
    // Saves only while unsigned and only when the held draft differs from draft. It writes the
    // held value, not draft. onSign runs whether or not a save happened.
    if (savedDraft.value != draft && !signed) {
        model.saveDraft(sessionId, savedDraft.value)
    }
    onSign()
}

private fun saveIfChangedThenClose(
    draft: RecordDraft,
    signed: Boolean,
    model: DoctorViewModel,
    sessionId: String,
    onClose: () -> Unit,
    savedDraft: MutableState<RecordDraft>,
) {
    // Same rule as saveIfChangedThen, ending in onClose instead. A signed record is never saved on
    // close.
    if (savedDraft.value != draft && !signed) {
        model.saveDraft(sessionId, savedDraft.value)
    }
    onClose()
}

@Composable
private fun ColumnScope.PatientHeaderSection(
    signed: Boolean,
    record: VisitRecord?,
    session: DoctorSession?,
    encounter: Encounter,
    correctionMode: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Avatar(encounter.patient.name, 40)
        Spacer(Modifier.size(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val t = encounter.patient.name + " · " + getMetaLine(encounter.patient)
            Text(
                t, color = DoctorPalette.ink,
                style = MaterialTheme.typography.titleMedium
            )
            val dash = "—"
            // The doctor's name falls back to a dash while no session is loaded.
            val name = session?.name ?: dash
            val r = "主诊 " + name + " · " + encounter.patient.tag
            Text(
                r, color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
    // The signed banner shows only for signed visits. This section only reads correctionMode and
    // never sets it.
    if (signed) {
        Spacer(Modifier.height(8.dp))
        // With no record yet, the signing time reads as just now.
        val r1 = record?.signedAt ?: "刚刚"
        // The signer falls back from the record's doctor name to the session name, then to a dash.
        val signedBy = record?.doctorName ?: (if (session != null) session.name else "—")
        // With no record, the version shows as v1. The closing sentence depends on correction
        // mode: in that mode it says submitting creates a new version and keeps the old one.
        val v = "已于 " + r1 + " 由 " + signedBy + " 签署，" + "版本 v" + (record?.version
            ?: 1) + "。" + (if (correctionMode.value) " 更正模式：提交后新建版本，原版本保留。" else " 签后更正须新建版本。")
        val labelSmall = MaterialTheme.typography.labelSmall
        // Gold marks correction mode and jade the plain signed state. The background below
        // switches on the same flag, so both must change together.
        val textColor = if (correctionMode.value) DoctorPalette.gold else DoctorPalette.jade
        Text(
            v, modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (correctionMode.value) DoctorPalette.goldSoft else DoctorPalette.jadeSoft)
                .padding(8.dp), color = textColor,
            style = labelSmall
        )
    }
}

/**
 * Only the encounter id is passed on, not the encounter itself.
 */
private fun selectEncounter(onSelect: (String) -> Unit, encounter: Encounter) {
    onSelect(encounter.id)
}
