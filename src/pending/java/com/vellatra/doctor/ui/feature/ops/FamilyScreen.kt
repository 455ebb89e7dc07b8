package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendFamilyReminder(
    vm: DoctorViewModel,
    subjectId: String,
    latestEncounterId: String,
    reminderText: MutableState<String>,
    sending: MutableState<Boolean>,
    reminderOpen: MutableState<Boolean>,
    dialog: MutableState<String?>,
) {
    // Send runs on IO; a null result means success, otherwise the returned text is shown in the
    // dialog.
    val error = withContext(Dispatchers.IO) {
        vm.sendCareMessage(subjectId, latestEncounterId, reminderText.value.trim())
    }
    sending.value = false
    // On failure the reminder stays open and its text is kept.
    if (error == null) {
        reminderOpen.value = false
        dialog.value = "家庭提醒已发送到患者端。"
    } else {
        dialog.value = error
    }
}
