/*
 * Sends a care message on the IO dispatcher and, only when no error string comes back, reloads the
 * patient's care threads and clears the text and template inputs. careSending is only ever reset
 * to false here, on both exits.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCare(
    vm: DoctorViewModel,
    encounter: Encounter,
    careText: MutableState<String>,
    careTemplateId: MutableState<String>,
    careThreads: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
    careMsg: MutableState<String?>,
    careSending: MutableState<Boolean>,
) {
    val err = withContext(Dispatchers.IO) {
        vm.sendCareMessage(
            encounter.patient.id,
            encounter.id,
            careText.value.trim(),
            careTemplateId.value,
        )
    }
    // On error the typed text and template stay put, so the doctor can retry.
    if (err != null) {
        careMsg.value = err
        careSending.value = false
        return
    }
    val threads = withContext(Dispatchers.IO) { vm.loadCareThreads(encounter.patient.id) }
    careThreads.value = threads
    careText.value = ""
    careTemplateId.value = ""
    careMsg.value = "已发送，患者端复诊页可见"
    careSending.value = false
}
