/*
 * Holds the values one organization entry needs when it is clicked. Its invoke operator sends them
 * to onOrgSwitchClick. The scope, the view model and the shared busy, message and list states
 * reach the switch logic through it.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorOrg
import kotlinx.coroutines.CoroutineScope

// Values captured by the click handler of an organization entry.
public class OrgSwitchClick(
    public val scope: CoroutineScope,
    public val orgBusy: MutableState<Boolean>,
    public val orgMessage: MutableState<String?>,
    public val org: DoctorOrg,
    public val model: DoctorViewModel,
    public val orgs: MutableState<List<DoctorOrg>>,
)

/**
 * Not composable, so it can be called from an ordinary callback. It returns whatever
 * onOrgSwitchClick returns, with the type widened to Any.
 */
public operator fun OrgSwitchClick.invoke(): Any = onOrgSwitchClick(
    scope = scope,
    orgBusy = orgBusy,
    orgMessage = orgMessage,
    org = org,
    model = model,
    orgs = orgs,
)
