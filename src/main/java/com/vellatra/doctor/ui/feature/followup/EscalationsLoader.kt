/*
 * Wraps the view model's escalation loading as a suspending function of a coroutine scope, so it
 * can be passed wherever such a task is expected.
 */
package com.vellatra.doctor.ui.feature.followup

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

// Loads the escalation list through the view model.
internal class EscalationsLoader(
    private val vm: DoctorViewModel,
            ) : suspend (CoroutineScope) -> List<RemoteClinicalApi.RemoteEscalation> {
    override suspend fun invoke(scope: CoroutineScope): List<RemoteClinicalApi.RemoteEscalation> {
        return vm.loadEscalations()
    }
}
