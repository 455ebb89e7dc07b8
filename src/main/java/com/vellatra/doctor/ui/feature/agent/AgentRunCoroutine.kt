package com.vellatra.doctor.ui.feature.agent

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the agent on the IO dispatcher, stores its returned text in the error state and clears the running flag.
internal suspend fun runAgentCoroutine(
    vm: DoctorViewModel,
    encounterId: String,
    error: MutableState<String?>,
    running: MutableState<Boolean>,
) {
    // The agent call runs on IO, and both state writes below run afterwards on the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        vm.runAgent(encounterId)
    }
    error.value = result
    // This line is skipped if runAgent throws, which leaves running true.
    running.value = false
}
