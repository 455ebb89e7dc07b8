/*
 * Drives the two post-visit submissions: signing an encounter and amending an existing record.
 * Each runs its view-model call on the IO dispatcher, then resumes in the caller's context, clears
 * the submitting flag and branches on the returned error string, where null means success.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RecordDraft
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.vellatra.doctor.data.VisitRecord

internal suspend fun postVisitSubmit(
    haptics: HapticFeedback,
    onOpenComplete: () -> Unit,
    vm: DoctorViewModel,
    encounter: Encounter,
    draft: MutableState<RecordDraft>,
    days: MutableIntState,
    tasks: MutableState<Set<Int>>,
    submitting: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
) {
  // Signing runs off the main thread; a null result means success.
  val err =
      withContext(Dispatchers.IO) {
        postVisitSignErr(vm, encounter, draft, days, tasks)
      }
  // Cleared on both outcomes, so submitting is released whether signing succeeded or failed.
  submitting.value = false
  if (err == null) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    done.value = true
    // Reached only on success, after done has been set.
    onOpenComplete()
  } else {
    // The error string is stored as returned, and done stays false.
    error.value = err
  }
}

/** Runs the amendment on the IO dispatcher, then updates the UI based on the outcome. */
internal suspend fun submitPostVisit(
    vm: DoctorViewModel,
    existing: VisitRecord,
    draftState: MutableState<RecordDraft>,
    amendReasonState: MutableState<String>,
    submittingState: MutableState<Boolean>,
    amendingState: MutableState<Boolean>,
    amendedState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) { postVisitAmendErr(vm, existing, draftState, amendReasonState) }
    submittingState.value = false
    if (err == null) {
        // On success, amend mode is left and the record is marked amended. On failure, both flags
        // keep their values and only the error is set.
        amendingState.value = false
        amendedState.value = true
    } else {
        errorState.value = err
    }
}
