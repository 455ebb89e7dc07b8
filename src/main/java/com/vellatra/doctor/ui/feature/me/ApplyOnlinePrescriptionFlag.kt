/*
 * Sets the second compliance flag to checked through updateCompliance on the IO dispatcher,
 * reporting any non-null result as the compliance message.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DoctorViewModel.applyOnlinePrescriptionFlag(
    flags: RemoteClinicalApi.ComplianceFlags,
    checked: Boolean,
    complianceMessage: MutableState<String?>,
) {
    // Copy with only the second flag replaced.
    val e = withContext(Dispatchers.IO) { updateCompliance(flags.copy(flags.component1(), checked)) }
    // A null result leaves the earlier message in place; it is not cleared.
    if (e != null) complianceMessage.value = e
}
