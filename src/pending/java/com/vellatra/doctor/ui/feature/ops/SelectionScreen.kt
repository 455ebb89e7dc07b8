package com.vellatra.doctor.ui.feature.ops

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.SelectionItem

private suspend fun recommendError(vm: DoctorViewModel, profile: OpsProfile, item: SelectionItem): String? {
    // Null means sent; a profile with no encounterId passes an empty string instead.
    return vm.sendCareMessage(
        patientId = profile.patientId,
        encounterId = profile.encounterId ?: "",
        text = "医养选品建议：${item.name}。${item.reason}。请确认是否采用；医生端不产生订单。",
    )
}
