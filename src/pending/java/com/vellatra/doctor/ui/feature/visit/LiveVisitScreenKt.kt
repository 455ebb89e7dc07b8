package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.LiveFactRecord
import com.vellatra.doctor.data.RecordDraft

// Live visit screen: the send button for typed utterances, the footer with the
// confirmed-fact count and the discard action, and the helpers that save or
// discard the visit draft.
@Composable
private fun UtteranceSendButton(
    minutes: String,
    seconds: String,
    utterances: MutableState<List<String>>,
    draftState: MutableState<String>,
    inputActive: MutableState<Boolean>
) {
    // Whitespace-only input keeps the button disabled. On click the draft is read again and
    // trimmed, so the sent text has no surrounding spaces.
    val text = utteranceDraft(draftState)
    val enabled = text.isNotBlank()
    return TextButton(
        onClick = { addUtterance(minutes, seconds, utterances, utteranceDraft(draftState).trim()); setInputActive(inputActive, false) },
        enabled = enabled
    ) { Text("发送") }
}

/**
 * Hides the dialog and stops editing and the session before saving, then leaves the screen.
 */
private fun saveAndClose(
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    showSaveConfirm: MutableState<Boolean>,
    editing: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>,
    factsState: MutableState<List<LiveFactRecord>>
) {
    setSaveConfirmVisible(showSaveConfirm, false)
    setEditing(editing, false)
    setSessionActive(sessionActive, false)
    // The draft is built from the current facts and saved before the live session is cleared, and
    // onFinished runs only after both.
    model.saveDraft(encounter.id, RecordDraft.from(encounter, confirmedFacts(factsState)))
    model.clearLiveSession(encounter.id)
    onFinished()
}

@Composable
private fun LiveFooter(
    minutes: String,
    seconds: String,
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    factsState: MutableState<List<LiveFactRecord>>,
    discardConfirmVisible: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val facts = confirmedFacts(factsState)
        val confirmed = facts.count { it.confirmed }
        // An empty list shows a "not recorded" message instead of "0/0"; with 3 facts of which 2
        // are confirmed, this reads "2/3".
        val factText = if (facts.isEmpty()) "已确认事实 未记录。" else "已确认事实 $confirmed/${facts.size}。"
        Text(text = "当前计时 $minutes:$seconds，$factText", style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = "建议先保存草稿；放弃后本次未保存内容不保留。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "放弃并离开",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = remember(model, encounter, onFinished) {
                    {
                        // Discard path: the live session is cleared without calling saveDraft, so
                        // unsaved content from this visit is dropped.
                        setDiscardConfirmVisible(discardConfirmVisible, false)
                        setSessionActive(sessionActive, false)
                        model.clearLiveSession(encounter.id)
                        onFinished()
                    }
                })
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = DoctorPalette.risk,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Same save-then-clear order as saveAndClose, but started from the discard dialog, so it hides
 * that dialog and leaves the editing flag untouched.
 */
private fun keepDraftAndClose(
    model: DoctorViewModel,
    encounter: Encounter,
    onFinished: () -> Unit,
    discardConfirmVisible: MutableState<Boolean>,
    sessionActive: MutableState<Boolean>,
    factsState: MutableState<List<LiveFactRecord>>
) {
    setDiscardConfirmVisible(discardConfirmVisible, false)
    setSessionActive(sessionActive, false)
    model.saveDraft(encounter.id, RecordDraft.from(encounter, confirmedFacts(factsState)))
    model.clearLiveSession(encounter.id)
    onFinished()
}
