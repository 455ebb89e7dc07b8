/*
 * Marks one care thread as read by passing only its thread id to the view model.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun markThreadRead(
    model: DoctorViewModel,
    thread: RemoteClinicalApi.RemoteCareThread,
) {
    model.markCareThreadRead(thread.threadId)
}
