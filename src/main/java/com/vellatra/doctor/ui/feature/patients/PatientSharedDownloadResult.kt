/*
 * Fetches a shared attachment through the view model and returns its Result untouched.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DownloadedAttachment
import com.vellatra.doctor.data.RemoteClinicalApi

/**
 * Only the metadata's id reaches the view model, and its other fields are not read here.
 */
internal suspend fun patientSharedDownloadResult(
  vm: DoctorViewModel,
  meta: RemoteClinicalApi.RemoteAttachment,
): Result<DownloadedAttachment> = vm.downloadAttachment(meta.id)
