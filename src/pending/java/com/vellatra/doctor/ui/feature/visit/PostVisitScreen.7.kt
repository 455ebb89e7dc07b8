package com.vellatra.doctor.ui.feature.visit

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.VisitRecord
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is one part of the PostVisitScreen declarations: it holds the sign and
// correction confirm buttons, the draft save handler, and the state setters used by the screen.
// Members used here but declared in other parts:
// - getDraft(state: MutableState<RecordDraft>): RecordDraft
// - setVerifyOpen(state: MutableState<Boolean>, value: Boolean)
// - setCorrectOpen(state: MutableState<Boolean>, value: Boolean)
// - isBusy(state: MutableState<Boolean>): Boolean
// - setBusy(state: MutableState<Boolean>, value: Boolean)

/** Saves the current draft, stamps the save time (HH:mm) and clears any shown error. */
private fun saveDraftAndStamp(
    vm: DoctorViewModel,
    visit: Encounter,
    draft: MutableState<RecordDraft>,
    saved: MutableState<String?>,
    error: MutableState<String?>,
) {
    vm.saveDraft(visit.id, getDraft(draft))
    // The stamp is 24-hour hours and minutes, for example "14:05".
    setSavedAt(saved, LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")))
    setError(error, null)
}

@Composable
private fun SignConfirmButton(
    scope: CoroutineScope,
    vm: DoctorViewModel,
    visit: Encounter,
    draft: MutableState<RecordDraft>,
    haptic: HapticFeedback,
    onSigned: () -> Unit,
    busy: MutableState<Boolean>,
    verifyOpen: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    msgOk: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setVerifyOpen(verifyOpen, false)
            setBusy(busy, true)
            scope.launch {
                // A long-press haptic fires when the attempt starts. The confirm haptic fires only
                // after success.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                // The current draft is saved before signing so that edits made since the last save
                // are kept whether signing succeeds or fails.
                vm.saveDraft(visit.id, getDraft(draft))
                try {
                    vm.signAndSubmit(visit.id, visit.patientId)
                    status.value = "已签名并提交"
                    setError(error, null)
                    msgOk.value = true
                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                    // The caller is told only after a successful submit. On failure the screen
                    // stays open with the error shown.
                    onSigned()
                } catch (e: Exception) {
                    // The old status is cleared on failure so a stale success message is not shown
                    // next to the error. msgOk false marks the message as an error.
                    status.value = null
                    setError(error, e.message ?: "提交失败")
                    msgOk.value = false
                } finally {
                    // Busy is cleared on success and on failure alike, so the button always comes
                    // back enabled once the attempt ends.
                    setBusy(busy, false)
                }
            }
        },
        enabled = !isBusy(busy),
    ) {
        Text(if (isBusy(busy)) "签署中…" else "二次身份核验并签署")
    }
}

@Composable
private fun CorrectConfirmButton(
    scope: CoroutineScope,
    vm: DoctorViewModel,
    visit: VisitRecord,
    busy: MutableState<Boolean>,
    correctOpen: MutableState<Boolean>,
    status: MutableState<String?>,
    error: MutableState<String?>,
    msgOk: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setCorrectOpen(correctOpen, false)
            setBusy(busy, true)
            scope.launch {
                try {
                    vm.requestCorrect(visit.encounterId, visit.patientId, "平台申请更正")
                    status.value = "已提交更正申请"
                    setError(error, null)
                    msgOk.value = true
                } catch (e: Exception) {
                    status.value = null
                    setError(error, e.message ?: "提交失败")
                    msgOk.value = false
                } finally {
                    // Busy is cleared after both outcomes so the correction can be retried.
                    setBusy(busy, false)
                }
            }
        },
        enabled = !isBusy(busy),
    ) {
        Text(if (isBusy(busy)) "提交中…" else "提交更正")
    }
}

private fun getDoctorState(state: State<DoctorState>): DoctorState = state.value

private fun setDraft(state: MutableState<RecordDraft>, value: RecordDraft) { state.value = value }

private fun setSavedAt(state: MutableState<String?>, value: String?) { state.value = value }

private fun setFactor(state: MutableIntState, value: Int) { state.intValue = value }

private fun setNote(state: MutableState<String>, value: String) { state.value = value }

private fun setSelectedIds(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

private fun setError(state: MutableState<String?>, value: String?) { state.value = value }

private fun setReason(state: MutableState<String>, value: String) { state.value = value }

private fun setTime(state: MutableIntState, value: Int) { state.intValue = value }

private fun setRules(state: MutableState<PrescriptionRules>, value: PrescriptionRules) { state.value = value }

private fun setInstruction(state: MutableState<String>, value: String) { state.value = value }
