package com.vellatra.doctor.ui.feature.auth

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Quick login as master with the entered code; the result message goes to the error state.
internal suspend fun loginAsMaster(
    vm: DoctorViewModel,
    name: MutableState<String>,
    phone: MutableState<String>,
    certNo: MutableState<String>,
    code: MutableState<String>,
    error: MutableState<String?>,
) {
    // Login runs on the IO dispatcher, and error is set after withContext resumes in the caller's
    // context. Whatever string login returns replaces the previous error text.
    error.value = withContext(Dispatchers.IO) {
        vm.login(
            name = name.value,
            phone = phone.value,
            certNo = certNo.value,
            org = "示例医馆",
            role = DoctorRole.MASTER,
            code = code.value,
        )
    }
}
