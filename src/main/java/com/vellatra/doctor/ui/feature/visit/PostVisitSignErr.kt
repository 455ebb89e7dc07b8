/*
 * Reads the draft, the days value and the selected task ids from their Compose state holders and
 * forwards them, with the encounter id, to the view model's sign call.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RecordDraft

internal fun postVisitSignErr(
    vm: DoctorViewModel,
    encounter: Encounter,
    draft: MutableState<RecordDraft>,
    days: MutableIntState,
    tasks: MutableState<Set<Int>>,
): String? = vm.signEncounter(
    encounter.id,
    draft.value,
    days.intValue,
    tasks.value,
)
