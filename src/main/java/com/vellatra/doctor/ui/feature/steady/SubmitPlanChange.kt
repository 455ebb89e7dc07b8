/*
 * Sends a plan change on the IO dispatcher from the profile's current plan version to the next
 * one, then writes the outcome into the caller's Compose states.
 */
package com.vellatra.doctor.ui.feature.steady

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Submits a plan change raising the plan version by one; a null result means success, otherwise it is the error text.
internal suspend fun submitPlanChange(
    profile: OpsProfile,
    vm: DoctorViewModel,
    planId: String,
    encounterId: String,
    changes: List<RemoteClinicalApi.PlanChangeItem>,
    submitting: MutableState<Boolean>,
    feedback: MutableState<String?>,
    feedbackError: MutableState<Boolean>,
    editing: MutableState<Boolean>
) {
    // The patient id and both versions come from the profile; for example, planVersion 3 sends a
    // change from 3 to 4.
    val err = withContext(Dispatchers.IO) {
        vm.createPlanChange(
            planId,
            profile.patientId,
            encounterId,
            profile.planVersion,
            profile.planVersion + 1,
            changes
        )
    }
    // submitting is cleared whether the call succeeded or returned an error.
    submitting.value = false
    if (err == null) {
        feedback.value = "变更单已提交：v${profile.planVersion} → v${profile.planVersion + 1}"
        feedbackError.value = false
        // Editing closes only on success. On error the editor stays open, and feedbackError marks
        // the message as an error.
        editing.value = false
    } else {
        feedback.value = err
        feedbackError.value = true
    }
}
