/*
 * Sends the drafted changes through createPlanChangeOrError on the IO dispatcher, then on success
 * reloads the history and advances the version fields; savingChange is reset on both the error
 * return and the success path.
 */
package com.vellatra.doctor.ui.feature.plan

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Submit collected plan-change items to the server and refresh history on success. */
public suspend fun submitPlanChange(
  vm: DoctorViewModel,
  encounter: Encounter,
  planId: MutableState<String>,
  fromVersion: MutableState<String>,
  toVersion: MutableState<String>,
  draftChanges: MutableState<List<RemoteClinicalApi.PlanChangeItem>>,
  planChanges: MutableState<List<RemoteClinicalApi.RemotePlanChange>>,
  changeMsg: MutableState<String>,
  savingChange: MutableState<Boolean>,
) {
  val createError =
    withContext(Dispatchers.IO) {
      createPlanChangeOrError(vm, encounter, planId, fromVersion, toVersion, draftChanges)
    }
  // On error the drafts and versions stay unchanged, so a retry resends the same items.
  if (createError != null) {
    changeMsg.value = createError
    savingChange.value = false
    return
  }
  planChanges.value = withContext(Dispatchers.IO) { loadEncounterPlanChanges(vm, encounter) }
  changeMsg.value = "已写入服务端，患者端可查看并确认"
  draftChanges.value = emptyList()
  // fromVersion must copy toVersion before it is bumped: "3" gives from "3" and to "4", while a
  // non-numeric toVersion gives to "2".
  fromVersion.value = toVersion.value
  toVersion.value = ((toVersion.value.toIntOrNull() ?: 1) + 1).toString()
  savingChange.value = false
}
