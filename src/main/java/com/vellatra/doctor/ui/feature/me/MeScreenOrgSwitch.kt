/*
 * Asks the view model to switch to the given organization on the IO dispatcher, then updates the
 * shared state. On failure the error becomes the message. On success the list is fetched again and
 * the message names the organization.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorOrg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun switchOrgAndRefresh(
    org: DoctorOrg,
    vm: DoctorViewModel,
    orgBusy: MutableState<Boolean>,
    orgs: MutableState<List<DoctorOrg>>,
    orgMessage: MutableState<String?>,
) {
    val err = withContext(Dispatchers.IO) { vm.switchOrg(org.orgId) }
    // The busy flag is reset before the result is checked, so it is cleared after both failure and
    // success.
    orgBusy.value = false
    if (err != null) {
        orgMessage.value = err
    } else {
        // The list is fetched again only after a successful switch.
        val fresh = withContext(Dispatchers.IO) { vm.fetchOrgs() }
        orgs.value = fresh
        orgMessage.value = "已切换至 ${org.name}"
    }
}
