/*
 * Suspending wrapper that returns the view model's care thread load as a Result, so a caller can
 * handle failure as a value.
 */
package com.vellatra.doctor.ui.feature.messages

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun reloadCareThreadsResult(vm: DoctorViewModel): Result<List<RemoteClinicalApi.RemoteCareThread>> {
    return vm.loadCareThreadsResult()
}
