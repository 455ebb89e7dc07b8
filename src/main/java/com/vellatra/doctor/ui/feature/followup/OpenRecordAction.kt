package com.vellatra.doctor.ui.feature.followup

import com.vellatra.doctor.data.FollowUp

// Opens the record of the row's encounter.
internal class OpenRecordAction(
    private val onOpenRecord: (String) -> Unit,
    private val f: FollowUp,
            ) : () -> Unit {
    override fun invoke() {
        // Only the encounter id is passed to the callback.
        onOpenRecord(f.encounterId)
    }
}
