/*
 * Sends a patient follow-up message on the IO dispatcher, then writes the outcome into three
 * caller-owned states back on the caller's context; the caller sets sending to true beforehand.
 */
package com.vellatra.doctor.ui.feature.loop

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCareReminder(
    vm: DoctorViewModel,
    encounter: Encounter,
    encounterId: String,
    body: String,
    sending: MutableState<Boolean>,
    sendMessage: MutableState<String>,
    sendFailed: MutableState<Boolean>,
) {
    val sendError = withContext(Dispatchers.IO) { vm.sendCareMessage(encounter.patient.id, encounterId, body) }
    sending.value = false
    // A null result means success and shows the fixed confirmation; any non-null result is shown
    // as the error text.
    sendMessage.value = sendError ?: "随访提醒已发送到患者端"
    sendFailed.value = sendError != null
}
