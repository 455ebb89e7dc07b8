/*
 * Suspending wrapper that hands back the care thread list from the view model's loadCareThreads
 * unchanged.
 */
package com.vellatra.doctor.ui.feature.messages

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun reloadCareThreads(vm: DoctorViewModel): List<RemoteClinicalApi.RemoteCareThread> {
    return vm.loadCareThreads()
}
