/*
 * Runs the plan-change request on the IO dispatcher, then maps the result onto shared Compose
 * states. On success it closes the adjust dialog, shows a version notice and refreshes the model.
 * On failure the dialog stays open with a message in adjustResult.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits a plan adjustment off the main thread; null from the request means success. */
internal suspend fun submitAdjustment(
    profile: OpsProfile,
    model: DoctorViewModel,
    planId: String,
    adjustReason: MutableState<String>,
    adjustOpen: MutableState<Boolean>,
    dialog: MutableState<String?>,
    adjustResult: MutableState<String?>,
) {
    // A null result means success; any other string is an error message for the user.
    val err = withContext(Dispatchers.IO) { cockpitScreenPlanChangeError(model, planId, profile, adjustReason) }
    if (err == null) {
        adjustOpen.value = false
        // The notice derives the version, so planVersion 3 reads v3 → v4. This code does not
        // change profile itself.
        dialog.value = "已提交方案调整（v${profile.planVersion} → v${profile.planVersion + 1}），待阶段门槛复核。"
        model.refreshAsync()
    } else if (err.contains("本机模式")) {
        // An error containing the local-mode phrase is replaced with this fixed notice instead of
        // being shown as is.
        adjustResult.value = "本机模式不保存方案变更；联网后再提交。"
    } else adjustResult.value = err
}
