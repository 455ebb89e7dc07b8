/*
 * Suspends on the view model's refresh and returns its nullable text.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import com.vellatra.doctor.core.session.DoctorViewModel

suspend fun refreshPharmacy(vm: DoctorViewModel): String? = vm.refresh()
