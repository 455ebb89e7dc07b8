/*
 * Returns the view model's message templates unchanged, on whatever coroutine context the caller
 * uses.
 */
package com.vellatra.doctor.ui.feature.messages

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun loadCareTemplates(vm: DoctorViewModel): List<RemoteClinicalApi.RemoteMessageTemplate> {
    return vm.loadMessageTemplates()
}
