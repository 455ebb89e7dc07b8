/*
 * Suspends on the view model's refresh and returns its result as String.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import com.vellatra.doctor.core.session.DoctorViewModel

suspend fun refreshPharmacyAgain(vm: DoctorViewModel): String = vm.refresh()
