/*
 * Logs in with the form's current values, the chosen role and a fixed org, on the caller's thread.
 */
package com.vellatra.doctor.ui.feature.auth

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole

/**
 * Yields login's message unchanged, null included.
 */
internal fun submitLogin(
    vm: DoctorViewModel,
    role: DoctorRole,
    name: MutableState<String>,
    phone: MutableState<String>,
    certNo: MutableState<String>,
    code: MutableState<String>,
): String? = vm.login(
    name = name.value,
    phone = phone.value,
    certNo = certNo.value,
    org = "示例医馆",
    role = role,
    code = code.value,
)
