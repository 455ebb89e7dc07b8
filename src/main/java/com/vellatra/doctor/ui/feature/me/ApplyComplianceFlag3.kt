package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DoctorViewModel.applyComplianceFlag3(
    flags: RemoteClinicalApi.ComplianceFlags,
    it: Boolean,
    complianceMessage: MutableState<String?>,
) {
    // Copy with only the third flag replaced.
    val e = withContext(Dispatchers.IO) {
        // Copy arguments bind by position in constructor order, and flags after the third keep
        // their current values as copy defaults.
        updateCompliance(flags.copy(flags.component1(), flags.component2(), it))
    }
    if (e != null) complianceMessage.value = e
}
