/*
 * Places a plan action as a follow-up task off the caller's thread, reports the outcome through
 * actionMsg, and refreshes the subject's instrument only when placement succeeded.
 */
package com.vellatra.doctor.ui.feature.plan

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.PlanAction
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Null from createFollowUpTaskOrError means the action was placed.
 */
internal suspend fun planActionSubmit(
    action: PlanAction,
    vm: DoctorViewModel,
    subjectId: String,
    encounter: Encounter,
    actionMsg: MutableState<String>,
) {
    // The due date is today plus 14 days, written as an ISO yyyy-MM-dd string.
    val due = LocalDate.now().plusWeeks(2).toString()
    val msg = withContext(Dispatchers.IO) { createFollowUpTaskOrError(vm, encounter, action, due) }
    actionMsg.value = msg ?: "已下达：${action.method} · ${action.action}"
    if (msg == null) vm.loadInstrumentAsync(subjectId)
}
