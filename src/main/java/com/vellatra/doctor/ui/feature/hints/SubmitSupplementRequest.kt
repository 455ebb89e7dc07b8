/*
 * Sends the gap domains as a supplement request off the main thread and writes the result into
 * caller-owned Compose state. The busy flag is only cleared here.
 */
package com.vellatra.doctor.ui.feature.hints

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsDomain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends a supplement request for the names of the missing domains, then reports success or the returned error.
internal suspend fun submitSupplementRequest(
    vm: DoctorViewModel,
    encounterId: String,
    gaps: List<OpsDomain>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    supplementing: MutableState<Boolean>,
    taskError: MutableState<String?>,
) {
    val error = withContext(Dispatchers.IO) {
        // Only each domain's name is sent, and an empty gaps list goes out as an empty list.
        vm.requestSupplement(encounterId, gaps.map { it.name })
    }
    busy.value = false
    if (error == null) {
        // The count comes from gaps.size, so three gaps give 3. The supplementing flag is cleared
        // only on success.
        message.value = "\u8865\u91c7\u8bf7\u6c42\u5df2\u53d1\u9001\uff1a${gaps.size} \u9879"
        supplementing.value = false
    } else {
        taskError.value = error
    }
}
