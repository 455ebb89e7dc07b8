/*
 * Creates a follow-up task off the main thread and writes the result into Compose state owned by
 * the caller. The busy flag is only cleared here, never set.
 */
package com.vellatra.doctor.ui.feature.hints

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Creates the follow-up task on the IO dispatcher, then reports success or the returned error.
internal suspend fun submitFollowUpTask(
    vm: DoctorViewModel,
    encounterId: String,
    title: String,
    taskMethod: MutableState<String>,
    taskDue: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    taskTitle: MutableState<String?>,
    taskError: MutableState<String?>,
) {
    // A null result counts as success; any other value is the error text to show. The title and
    // due text are trimmed, and the method is sent unchanged.
    val error = withContext(Dispatchers.IO) {
        vm.createFollowUpTask(
            encounterId,
            title.trim(),
            taskMethod.value,
            taskDue.value.trim(),
        )
    }
    // Cleared before the branch, so busy drops whether the call succeeds or fails.
    busy.value = false
    if (error == null) {
        message.value = "\u5df2\u6d3e\u53d1\u5f85\u529e\uff1a${title.trim()}"
        taskTitle.value = null
    } else {
        // On failure only taskError changes, and taskTitle and message keep their values.
        taskError.value = error
    }
}
