package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.VisitRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    // A null result means the amendment succeeded; any other value is the message to show.
    val err = withContext(Dispatchers.IO) { postVisitError(vm, existing, draftState, amendReasonState) }
    // Cleared on both outcomes, after returning to the caller's dispatcher.
    submittingState.value = false
    if (err == null) {
        amendingState.value = false
        amendedState.value = true
    } else {
        // On failure amendingState is left unchanged and amendedState is not set.
        errorState.value = err
    }
}
