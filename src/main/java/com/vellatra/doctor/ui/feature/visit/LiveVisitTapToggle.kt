/*
 * Listens for taps on one fact's element and flips that fact's confirmed flag inside a shared
 * Compose state list by assigning a new list.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.vellatra.doctor.data.LiveFactRecord

/**
 * 点击时切换该事实的确认状态。
 */
internal suspend fun PointerInputScope.detectFactTap(
    facts: MutableState<List<LiveFactRecord>>,
    fact: LiveFactRecord,
) {
    // Each tap maps the current list, not the captured fact, so the flag flips from its latest
    // value; every record with a matching id flips, and if none match the replacement list holds
    // the same records.
    detectTapGestures(
        onTap = {
            facts.value = facts.value.map { candidate ->
                if (candidate.id == fact.id) candidate.copy(confirmed = !candidate.confirmed) else candidate
            }
        },
    )
}
