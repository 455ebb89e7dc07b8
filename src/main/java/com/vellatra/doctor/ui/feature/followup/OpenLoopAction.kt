package com.vellatra.doctor.ui.feature.followup

import com.vellatra.doctor.data.FollowUp

// Opens the loop of the row's encounter.
internal class OpenLoopAction(
    private val onOpenLoop: (String) -> Unit,
    private val f: FollowUp,
            ) : () -> Unit {
    override fun invoke() {
        // Only the encounter id is passed to the callback.
        onOpenLoop(f.encounterId)
    }
}
