/*
 * Hands an encounter id to the view model and returns its nullable remote outcome unchanged.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun patientDetailLoadOutcome(
  vm: DoctorViewModel,
  encounterId: String,
): RemoteClinicalApi.RemoteOutcome? = vm.loadOutcome(encounterId)
