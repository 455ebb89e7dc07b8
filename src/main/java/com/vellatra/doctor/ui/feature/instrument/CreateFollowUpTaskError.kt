/*
 * Creates a follow-up task for a gap action through the view model, passing its title and method,
 * and returns the nullable result.
 */
package com.vellatra.doctor.ui.feature.instrument

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentGapAction

internal suspend fun createFollowUpTaskError(vm: DoctorViewModel, encounterId: String, action: InstrumentGapAction, due: String): String? = vm.createFollowUpTask(encounterId, action.actionTitle, action.method, due)
