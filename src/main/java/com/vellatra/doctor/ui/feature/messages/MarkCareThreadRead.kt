/*
 * Marks a care thread read by passing only its thread id to the view model.
 */
package com.vellatra.doctor.ui.feature.messages

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun markCareThreadRead(
    vm: DoctorViewModel,
    thread: RemoteClinicalApi.RemoteCareThread
) {
    vm.markCareThreadRead(thread.threadId)
}
