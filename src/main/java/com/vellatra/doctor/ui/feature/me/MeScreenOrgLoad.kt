/*
 * Fetches the organization list off the main thread, stores it in the shared list state and sets
 * or clears the message from the result. Then it raises the dialog flag.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOrgs(
    vm: DoctorViewModel,
    orgs: MutableState<List<DoctorOrg>>,
    orgMessage: MutableState<String?>,
    orgDialog: MutableState<Boolean>,
) {
    val fresh = withContext(Dispatchers.IO) { vm.fetchOrgs() }
    orgs.value = fresh
    // An empty list sets a fixed notice, and a non-empty list clears any earlier message.
    orgMessage.value = if (fresh.isEmpty()) "暂无其他可切换机构" else null
    // The dialog opens in both cases, after the list and message already hold the new values.
    orgDialog.value = true
}
