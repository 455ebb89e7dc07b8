/*
 * Submits the capture on the IO dispatcher, resets the submitting flag and writes the outcome to
 * the error state. It opens the done screen only when submission returns null.
 */
package com.vellatra.doctor.ui.feature.capture

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 提交采集：成功则清除错误并跳转完成页；失败则把错误展示到本页。
 */
internal suspend fun submitAndHandle(
	openDone: () -> Unit,
	vm: DoctorViewModel,
	encounterId: String,
	submitting: MutableState<Boolean>,
	error: MutableState<String?>,
) {
	val result = withContext(Dispatchers.IO) {
		vm.submitCapture(encounterId)
	}
	submitting.value = false
	// Assigned unconditionally, so a null success result also wipes any error left from an earlier
	// attempt.
	error.value = result
	if (result == null) {
		openDone()
	}
}
