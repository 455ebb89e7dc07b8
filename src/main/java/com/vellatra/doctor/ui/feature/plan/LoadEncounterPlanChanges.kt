package com.vellatra.doctor.ui.feature.plan

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

/**
 * Load plan change history for the patient associated with [encounter].
 */
public suspend fun loadEncounterPlanChanges(vm: DoctorViewModel, encounter: Encounter):
    List<RemoteClinicalApi.RemotePlanChange> = vm.loadPlanChanges(encounter.patient.id)
