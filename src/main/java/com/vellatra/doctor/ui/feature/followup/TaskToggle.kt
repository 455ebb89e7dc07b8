package com.vellatra.doctor.ui.feature.followup

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FollowUp
import com.vellatra.doctor.data.FollowUpTask

// Toggles a follow-up task and shows the returned message, if there is one.
internal class TaskToggle(
    private val vm: DoctorViewModel,
    private val f: FollowUp,
    private val t: FollowUpTask,
    private val message: MutableState<String?>,
            ) : () -> Unit {
    override fun invoke() {
        // A null result keeps the previous message on screen.
        vm.toggleTask(f.encounterId, t.id)?.let { message.value = it }
    }
}
