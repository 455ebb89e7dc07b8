/*
 * Sends a message for a thread's subject and encounter, then updates the screen's state holders
 * from the outcome. Both network-bound calls run on the IO dispatcher, and sending is reset last.
 */
package com.vellatra.doctor.ui.feature.messages

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCareMessageAndRefresh(
    vm: DoctorViewModel,
    thread: RemoteClinicalApi.RemoteCareThread,
    text: MutableState<String>,
    selectedTemplate: MutableState<String>,
    notice: MutableState<String>,
    threads: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
    sending: MutableState<Boolean>
) {
    // A non-null result is error text to show; the typed text is trimmed before sending.
    val sendError = withContext(Dispatchers.IO) {
        vm.sendCareMessage(
            thread.subjectId,
            thread.encounterId,
            text.value.trim(),
            selectedTemplate.value
        )
    }
    if (sendError != null) notice.value = sendError
    else {
        text.value = ""
        selectedTemplate.value = ""
        notice.value = "已发送，患者端照护消息页可见"
        // Threads are reloaded only after a successful send, so the list can show the new message.
        threads.value = withContext(Dispatchers.IO) { vm.loadCareThreads() }
    }
    sending.value = false
}
