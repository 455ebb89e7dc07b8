package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel

/** Starts the encounter and hands back the view model's result message. */
internal suspend fun startEncounterErr(vm: DoctorViewModel, id: String): String? {
    // Returns the view model's result unchanged, including null; nothing is caught or mapped here.
    return vm.startEncounter(id)
}
