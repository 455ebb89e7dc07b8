package com.vellatra.doctor.ui.feature.taskplan

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FollowUpTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Withdraws the task on the IO dispatcher, then reports the outcome through the screen state.
internal suspend fun deleteTask(target: FollowUpTask, vm: DoctorViewModel, deleteReasonDelegate: MutableState<String>, busyDelegate: MutableState<Boolean>, feedbackDelegate: MutableState<String>, feedbackErrorDelegate: MutableState<Boolean>) {
    // The reason is trimmed before sending. A null result means the withdrawal succeeded.
    val localErr = withContext(Dispatchers.IO) {
        vm.deleteFollowUpTask(target.id, deleteReasonDelegate.value.trim())
    }
    // Busy is cleared once the call returns, whatever the outcome.
    busyDelegate.value = false
    // Success shows a fixed prefix plus the task title, and failure shows the error text.
    feedbackDelegate.value = if (localErr == null) "已撤回：" + target.title else localErr
    feedbackErrorDelegate.value = localErr != null
}

// Creates a new task when no target id is given, otherwise updates the existing one; returns the error, if any.
internal suspend fun submitFollowUpTask(targetId: String?, vm: DoctorViewModel, encounterId: String, formTitleDelegate: MutableState<String>, formMethodDelegate: MutableState<String>, formDueDelegate: MutableState<String>): String? {
    // Form values are sent as typed, without the trimming applied to the reason.
    return if (targetId == null) {
        vm.createFollowUpTask(encounterId, formTitleDelegate.value, formMethodDelegate.value, formDueDelegate.value)
    } else {
        vm.updateFollowUpTask(targetId, formTitleDelegate.value, formMethodDelegate.value, formDueDelegate.value)
    }
}
