/*
 * Fetches the tea job list again by delegating to the view model's teaJobs.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

suspend fun loadTeaJobsAgain(vm: DoctorViewModel): List<RemoteClinicalApi.RemoteTeaJob> = vm.teaJobs()
