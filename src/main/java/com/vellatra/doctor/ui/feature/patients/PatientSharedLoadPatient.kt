/*
 * Suspends while the view model loads the shared patient for one subject id.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.core.session.DoctorViewModel

internal suspend fun patientSharedLoadPatient(
  vm: DoctorViewModel,
  subjectId: String,
) {
  vm.loadSharedPatient(subjectId)
}
