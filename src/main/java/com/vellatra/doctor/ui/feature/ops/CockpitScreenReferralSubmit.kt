/*
 * Runs createReferral off the main thread and routes the outcome into the caller's Compose state.
 * A failure only sets referralResult. A success closes the form, puts a confirmation in dialog and
 * replaces referrals with a fresh load. Because withContext resumes on the caller's context, these
 * state writes happen there rather than on the IO dispatcher.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsReferral
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submits a referral on the IO dispatcher; on success closes the dialog and reloads the patient's referrals. */
internal suspend fun cockpitScreenReferralSubmit(
    vm: DoctorViewModel,
    p: OpsProfile,
    referralTier: MutableState<String>,
    referralReason: MutableState<String>,
    referralOpen: MutableState<Boolean>,
    dialog: MutableState<String?>,
    referrals: MutableState<List<OpsReferral>>,
    referralResult: MutableState<String?>
): Unit {
    // createReferral signals success with null and failure with a message. The missing encounter
    // id becomes an empty string, and the profile's own tier label is sent next to the chosen
    // target tier.
    val err: String? = withContext(
        context = Dispatchers.IO,
        block = {
            vm.createReferral(
                p.patientId,
                p.encounterId ?: "",
                p.orgTier.label,
                referralTier.value,
                referralReason.value
            )
        }
    )
    if (err != null) {
        // Errors mentioning local mode (本机模式) become a note that names the chosen tier. Any other
        // error is shown as returned.
        if (err.contains("本机模式")) {
            referralResult.value = "本机模式不提交转诊；联网后可向" + referralTier.value + "发起申请。"
        } else {
            referralResult.value = err
        }
    } else {
        // The form is closed only on success, so after a failure it stays open for another try.
        referralOpen.value = false
        dialog.value = "已提交转诊申请至" + referralTier.value + "；机构受理后将回传状态。"
        // Referrals reload only on success, and the list is replaced wholesale.
        referrals.value =
            withContext(context = Dispatchers.IO, block = { vm.loadReferrals(p.patientId) })
    }
}
