/*
 * Runs the compliance update on the IO dispatcher and, if the view model returns an error string,
 * puts it into the screen's message state.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateComplianceAndReport(
    vm: DoctorViewModel,
    flags: RemoteClinicalApi.ComplianceFlags,
    checked: Boolean,
    complianceMessage: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) {
        // Only the first flag changes; the others keep their current values.
        vm.updateCompliance(flags.copy(checked))
    }
    // A null result leaves the message as it was, so an earlier error text stays until something
    // else replaces it.
    if (err != null) complianceMessage.value = err
}
