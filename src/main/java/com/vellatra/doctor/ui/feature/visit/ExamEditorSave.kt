/*
 * Saves one encounter's exam drafts, then reports the outcome through the caller's Compose state.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程保存检查记录，然后结束保存状态，并显示错误信息或保存成功提示。
 */
internal suspend fun saveExamAndFinish(
    vm: DoctorViewModel,
    encounter: Encounter,
    four: MutableState<List<FourDraft>>,
    hdeb: MutableState<List<HdebDraft>>,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // saveExam runs on Dispatchers.IO. Its result is an error message, or null on success, as the
    // elvis below relies on.
    val error = withContext(Dispatchers.IO) {
        vm.saveExam(
            encounterId = encounter.id,
            fourExam = buildFourExam(four),
            hdeb = buildHdeb(hdeb),
        )
    }
    // Runs after withContext has returned to the caller's context, so these state writes are not
    // made on the IO thread.
    saving.value = false
    // A null error means success, so the fixed success text is shown in its place.
    message.value = error ?: "已保存到服务端快照"
}
