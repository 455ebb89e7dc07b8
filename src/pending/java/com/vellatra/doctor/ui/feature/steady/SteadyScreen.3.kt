package com.vellatra.doctor.ui.feature.steady

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.OpsMethod
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun decreaseWeight(method: OpsMethod, current: Int, weightsState: MutableState<Map<String, Int>>) {
    val weights = weightsState.value
    // Steps by 5 from the passed value and never goes below 0, so 3 becomes 0.
    val next = (current - 5).coerceAtLeast(0)
    weightsState.value = weights + (method.code to next)
}

private fun increaseWeight(method: OpsMethod, current: Int, weightsState: MutableState<Map<String, Int>>) {
    val weights = weightsState.value
    // Caps at 100, so 98 becomes 100.
    val next = (current + 5).coerceAtMost(100)
    weightsState.value = weights + (method.code to next)
}

private fun loadPlanMethods(
    planMethods: List<OpsMethod>,
    error: MutableState<String?>,
    weightsState: MutableState<Map<String, Int>>,
    planLoaded: MutableState<Boolean>,
) {
    error.value = null
    // Every method starts at 20; with five methods, 5 × 20 = 100, which passes the total check on
    // submit.
    weightsState.value = planMethods.associate { it.code to 20 }
    planLoaded.value = true
}

private fun submitPlanChange(
    planProfile: OpsProfile?,
    totalWeight: Int,
    planMethods: List<OpsMethod>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    button: MutableState<String?>,
    dialogVisible: MutableState<Boolean>,
    reasonInput: MutableState<String>,
    weightsState: MutableState<Map<String, Int>>,
    weights: DoctorViewModel,
    genID: String,
    weightScaleRules: MutableState<Boolean>,
) {
    // Ignores taps while a change request is in flight, so the same change is never sent twice.
    if (submitting.value) return
    val planId = planProfile?.planId
    when {
        planId == null -> {
            button.value = "方案路径尚未接入，暂不可提交变更"
            dialogVisible.value = true
        }

        // Checks run in order: missing plan id, then weight total, then reason. Only the first
        // failure is shown in the dialog.
        totalWeight != 100 -> {
            button.value = "五法权重合计须为 100%，当前 $totalWeight%"
            dialogVisible.value = true
        }

        reasonInput.value.isBlank() -> {
            button.value = "请填写变更原因"
            dialogVisible.value = true
        }

        else -> {
            val applied = weightsState.value
            val itemList = planMethods.map { m ->
                RemoteClinicalApi.PlanChangeItem(
                    "五法权重 · ${m.name}",
                    "调整",
                    "未记录",
                    "${applied[m.code] ?: 0}%",
                    reasonInput.value.trim(),
                )
            }
            // The busy flag is raised before the coroutine starts, so a second tap that arrives
            // while the request is pending is dropped by the guard at the top.
            submitting.value = true
            // Clears any earlier message before the request reports its own result.
            button.value = null
            scope.launch {
                weights.planChangeRequest(
                    planId = planId,
                    platform = genID,
                    changes = itemList,
                    callback = button,
                    callbackSecond = dialogVisible,
                    weightScaleRules = weightScaleRules,
                )
            }
        }
    }
}

private fun doctorState(state: State<DoctorState>): DoctorState {
    return state.value
}

private fun setStepValue(
    stepIntState: MutableIntState,
    stepValue: Int,
) {
    stepIntState.intValue = stepValue
}

private fun setWeights(
    weightsState: MutableState<Map<String, Int>>,
    newValue: Map<String, Int>,
) {
    weightsState.value = newValue
}

private fun setReason(reasonInputState: MutableState<String>, newValue: String) {
    reasonInputState.value = newValue
}

internal fun setMessage(messageState: MutableState<String?>, newValue: String?) {
    messageState.value = newValue
}
