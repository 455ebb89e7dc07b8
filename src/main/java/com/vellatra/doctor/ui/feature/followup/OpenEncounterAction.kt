/*
 * Wraps a callback so that calling it opens this follow-up's encounter by its id.
 */
package com.vellatra.doctor.ui.feature.followup

import com.vellatra.doctor.data.FollowUp

private class OpenEncounterAction(
    private val onOpenSteady: (String) -> Unit,
    private val f: FollowUp,
) : () -> Unit {
    override fun invoke() {
        onOpenSteady(f.encounterId)
    }
}
