/*
 * Runs a gap action's follow-up task creation on the IO dispatcher, then reports the outcome
 * through two shared Compose states and reloads instrument data on success.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentGapAction
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gapActionHandler(action: InstrumentGapAction, vm: DoctorViewModel, subjectId: String, encounterId: String, gapMessage: MutableState<String>, gapMessageTone: MutableState<PillTone>) {
    // A null result means the follow-up task was created; otherwise it is the error message.
    val error = withContext(Dispatchers.IO) { createFollowUpTaskError(vm, encounterId, action, LocalDate.now().plusDays(action.dueInDays.toLong()).toString()) }
    gapMessage.value = error ?: ("\u5df2\u751f\u6210\u8865\u8bc1\u4efb\u52a1\uff1a" + action.actionTitle)
    gapMessageTone.value = if (error == null) PillTone.Jade else PillTone.Gold
    // Reloading only on success leaves the current data shown beside the error text.
    if (error == null) vm.loadInstrumentAsync(subjectId)
}
