package com.vellatra.doctor.ui.feature.followup

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FollowUp
import kotlinx.coroutines.CoroutineScope

// Sends a care message to the follow-up's patient for its encounter and returns the result text.
internal class CareMessageSender(
    private val vm: DoctorViewModel,
    private val f: FollowUp,
    private val body: String,
            ) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // The scope argument is not used; a null result is returned to the caller as is.
        return vm.sendCareMessage(f.patientId, f.encounterId, body)
    }
}
