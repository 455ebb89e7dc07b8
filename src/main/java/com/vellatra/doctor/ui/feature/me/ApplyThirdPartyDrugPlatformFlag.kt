/*
 * Sets the third compliance flag to checked through updateCompliance on the IO dispatcher, putting
 * any non-null result into complianceMessage.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DoctorViewModel.applyThirdPartyDrugPlatformFlag(
    flags: RemoteClinicalApi.ComplianceFlags,
    checked: Boolean,
    complianceMessage: MutableState<String?>,
) {
    // Copy with only the third flag replaced.
    val e = withContext(Dispatchers.IO) {
        updateCompliance(flags.copy(flags.component1(), flags.component2(), checked))
    }
    // This write runs after withContext returns, back on the caller's dispatcher rather than IO.
    if (e != null) complianceMessage.value = e
}
