/*
 * Sends the flags, with the fourth one set to checked, through updateCompliance on the IO
 * dispatcher; any non-null result goes to complianceMessage.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DoctorViewModel.applyCrossBorderPlatformFlag(
    flags: RemoteClinicalApi.ComplianceFlags,
    checked: Boolean,
    complianceMessage: MutableState<String?>,
) {
    // Copy with only the fourth flag replaced.
    val e = withContext(Dispatchers.IO) {
        // Positional arguments cover parameters one to four; any later ones keep their current
        // values.
        updateCompliance(flags.copy(flags.component1(), flags.component2(), flags.component3(), checked))
    }
    if (e != null) complianceMessage.value = e
}
