package com.vellatra.doctor.ui.feature.state

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends the supplement request on the IO dispatcher; a null result means success, otherwise it is the error text.
internal suspend fun submitSupplement(
    vm: DoctorViewModel,
    encounterId: String,
    pickedGaps: MutableState<Set<String>>,
    supplementNote: MutableState<String>,
    submitting: MutableState<Boolean>,
    supplementing: MutableState<Boolean>,
    message: MutableState<String?>
) {
    val err =
        withContext(Dispatchers.IO) { vm.requestSupplement(encounterId, pickedGaps.value.toList(), supplementNote.value.trim()) }
    // Cleared before branching so submission unlocks on both success and failure.
    submitting.value = false
    if (err == null) {
        supplementing.value = false
        // pickedGaps is not cleared here, so the count is the size of the set that was just sent.
        message.value = "补采请求已发送：${pickedGaps.value.size} 项"
    } else {
        message.value = err
    }
}
