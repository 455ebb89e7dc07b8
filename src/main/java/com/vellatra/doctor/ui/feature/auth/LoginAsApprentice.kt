package com.vellatra.doctor.ui.feature.auth

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Quick login as apprentice with the entered code; the result message goes to the error state.
internal suspend fun loginAsApprentice(
    vm: DoctorViewModel,
    name: MutableState<String>,
    phone: MutableState<String>,
    certNo: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    // Login runs on the IO dispatcher; the result is assigned back in the caller's context. The
    // role and clinic are fixed, and the password is the entered code.
    error.value = withContext(Dispatchers.IO) {
        vm.login(
            name = name.value,
            phone = phone.value,
            certNo = certNo.value,
            org = "示例医馆",
            role = DoctorRole.APPRENTICE,
            code = code.value,
        )
    }
}
