/*
 * Fetches the tea job list by delegating straight to the view model.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

suspend fun loadTeaJobs(vm: DoctorViewModel): List<RemoteClinicalApi.RemoteTeaJob> = vm.teaJobs()
