/*
 * Submits the points-screen follow-up task on the IO dispatcher and applies the result to screen
 * state, where null means success and any other string is the error text.
 */
package com.vellatra.doctor.ui.feature.points

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pointsTaskCreation(
    vm: DoctorViewModel,
    encounterId: String,
    taskTitle: MutableState<String>,
    taskLabel: MutableState<String?>,
    taskDue: MutableState<String>,
    creating: MutableState<Boolean>,
    message: MutableState<String>,
    taskError: MutableState<String>,
) {
    val err = withContext(Dispatchers.IO) { followUpTaskResult(vm, encounterId, taskTitle, taskLabel, taskDue) }
    // Cleared in both outcomes once the call returns.
    creating.value = false
    if (err == null) {
        message.value = "已派发待办：${taskTitle.value.trim()}"
        // Only success resets the label.
        taskLabel.value = null
    } else {
        taskError.value = err
    }
}
