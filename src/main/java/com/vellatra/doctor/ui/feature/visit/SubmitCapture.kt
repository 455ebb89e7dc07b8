/*
 * Submits the encounter's capture on the IO dispatcher, toggling submitting around the call, and
 * reports the error or a fixed confirmation through message.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitCapture(
    submitting: MutableState<Boolean>,
    vm: DoctorViewModel,
    encounter: Encounter,
    message: MutableState<String?>,
) {
    submitting.value = true
    val err = withContext(Dispatchers.IO) {
        vm.submitCapture(encounter.id)
    }
    // Cleared before the message is set, on both success and error.
    submitting.value = false
    message.value =
        when {
            err != null -> err
            else -> "已提交大师接诊，等待大师进入诊中。"
        }
}
