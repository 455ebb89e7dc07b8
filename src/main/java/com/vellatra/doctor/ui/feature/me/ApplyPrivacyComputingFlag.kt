/*
 * Sets the fifth compliance flag to checked, sending the edited copy through updateCompliance on
 * the IO dispatcher; a non-null result becomes the compliance message.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DoctorViewModel.applyPrivacyComputingFlag(
    flags: RemoteClinicalApi.ComplianceFlags,
    checked: Boolean,
    complianceMessage: MutableState<String?>,
) {
    // Copy with only the fifth flag replaced.
    val e = withContext(Dispatchers.IO) {
        // The four earlier values are passed unchanged so that checked lands in the fifth
        // position.
        updateCompliance(
            flags.copy(flags.component1(), flags.component2(), flags.component3(), flags.component4(), checked)
        )
    }
    if (e != null) complianceMessage.value = e
}
