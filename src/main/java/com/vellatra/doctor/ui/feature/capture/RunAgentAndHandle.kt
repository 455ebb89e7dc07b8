/*
 * Runs the agent for one encounter off the main thread and clears the running flag. It then either
 * navigates or shows the returned message.
 */
package com.vellatra.doctor.ui.feature.capture

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 触发学徒执行：成功则跳转学徒页；失败则把错误展示到本页。
 * 调用在 [Dispatchers.IO] 上执行。
 */
internal suspend fun runAgentAndHandle(
	onOpenAgent: () -> Unit,
	vm: DoctorViewModel,
	encounterId: String,
	running: MutableState<Boolean>,
	error: MutableState<String?>,
) {
	val result = withContext(Dispatchers.IO) {
		vm.runAgent(encounterId)
	}
	running.value = false
	// runAgent signals success with null; any non-null string is the error text to show.
	if (result == null) {
		onOpenAgent()
	} else {
		error.value = result
	}
}
