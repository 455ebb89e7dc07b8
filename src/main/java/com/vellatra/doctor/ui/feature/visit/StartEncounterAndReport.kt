/*
 * Starts an encounter on the IO dispatcher, using the starting flag to block re-entry, then either
 * opens the live view or shows the returned error.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startEncounterAndReport(
    starting: MutableState<Boolean>,
    message: MutableState<String?>,
    vm: DoctorViewModel,
    encounter: Encounter,
    onStartLive: () -> Unit,
) {
    // A second call made while the first is suspended returns at once, so repeated taps start only
    // one encounter.
    if (starting.value) return
    starting.value = true
    val err = withContext(Dispatchers.IO) { vm.startEncounter(encounter.id) }
    starting.value = false
    // A null result means success; any non-null string becomes the message shown.
    if (err == null) onStartLive() else message.value = err
}
