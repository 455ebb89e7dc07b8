/*
 * Sends a supplement request for the picked items on the IO dispatcher, then writes the outcome
 * back into Compose state shared with the screen. The caller owns every MutableState passed in, so
 * the screen sees the changes.
 */
package com.vellatra.doctor.ui.feature.hdeb

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HdebSubmitAction(
    private val vm: DoctorViewModel,
    private val encounterId: String,
    private val picked: MutableState<Set<String>>,
    private val note: MutableState<String>,
    private val submitting: MutableState<Boolean>,
    private val supplementing: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    suspend fun run() {
        val result = withContext(Dispatchers.IO) {
            vm.requestSupplement(encounterId, picked.value.toList(), note.value.trim())
        }
        // The submitting flag is cleared on both outcomes, but only once the request has returned.
        submitting.value = false
        // A null result counts as success: the supplementing flag is cleared and the message
        // reports the count, so three picked items show 3; any other result is shown as the
        // message text.
        if (result == null) {
            supplementing.value = false
            message.value = "补采请求已发送：${picked.value.size} 项"
        } else {
            message.value = result
        }
    }
}
