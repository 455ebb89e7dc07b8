/*
 * Resolves one remote escalation on the IO dispatcher and shows the result through Compose state.
 */
package com.vellatra.doctor.ui.feature.followup

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi.RemoteEscalation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleEscalationResolution(
    label: String,
    vm: DoctorViewModel,
    e: RemoteEscalation,
    escalationsState: MutableState<List<RemoteEscalation>>,
    messageState: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) { vm.resolveEscalation(e.id) }
    if (err == null) {
        // On success, every entry with this id is dropped from the list; the label is used only in
        // the status message.
        escalationsState.value = escalationsState.value.filterNot { it.id == e.id }
        messageState.value = "已处理升级事项：$label"
    } else {
        messageState.value = err
    }
}
