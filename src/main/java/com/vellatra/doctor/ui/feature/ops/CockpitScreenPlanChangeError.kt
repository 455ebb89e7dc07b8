package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.RemoteClinicalApi

/** Requests a plan change from the current plan version to the next one; returns the error, if any. */
internal suspend fun cockpitScreenPlanChangeError(
    vm: DoctorViewModel,
    planId: String?,
    p: OpsProfile,
    adjustReason: MutableState<String>
): String? {
    // This always proposes one step, for example from v3 to v4, with a single plan update item
    // carrying both versions and the adjust reason.
    return vm.createPlanChange(
        planId.orEmpty(),
        p.patientId,
        p.encounterId ?: "",
        p.planVersion,
        p.planVersion + 1,
        listOf(
            RemoteClinicalApi.PlanChangeItem(
                "plan",
                "update",
                "当前方案 v" + p.planVersion,
                "调整方案 v" + (p.planVersion + 1),
                adjustReason.value
            )
        )
    )
}
