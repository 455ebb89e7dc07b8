/*
 * Captures the coroutine scope, view model, non-null profile and referral state holders so
 * CockpitScreenReferralDialog can be passed as two-argument composable content. Each invocation
 * forwards them unchanged, followed by the Composer and int it receives.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsReferral
import kotlinx.coroutines.CoroutineScope

/** Compose content that forwards its captured state to [CockpitScreenReferralDialog]. */
class CockpitScreenReferralDialogLambda(
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val profile: OpsProfile,
    private val referralTier: MutableState<String>,
    private val referralReason: MutableState<String>,
    private val referralOpen: MutableState<Boolean>,
    private val dialog: MutableState<String>,
    private val referrals: MutableState<List<OpsReferral>>,
    private val referralResult: MutableState<String?>,
) : Function2<Composer?, Int, Unit> {
    override operator fun invoke(p1: Composer?, p2: Int) {
        // referralTier, referralReason and dialog share the type MutableState<String>, so their
        // positions must match the dialog's parameter order.
        CockpitScreenReferralDialog(
            scope,
            model,
            profile,
            referralTier,
            referralReason,
            referralOpen,
            dialog,
            referrals,
            referralResult,
            p1,
            p2
        )
    }
}
