/*
 * Requests supplementary items for an encounter on the IO dispatcher with a fixed note, then
 * reports the outcome through supplementMsg.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendSupplementRequest(
    vm: DoctorViewModel,
    encounter: Encounter,
    requestItems: List<String>,
    supplementMsg: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) {
        vm.requestSupplement(encounter.id, requestItems, "诊前请补充以下资料，便于医师判断。")
    }
    // Null means success and shows a fixed confirmation; otherwise the returned error text is
    // shown.
    supplementMsg.value =
        when {
            err != null -> err
            else -> "已发送补采请求，患者端复诊页会看到"
        }
}
