package com.vellatra.doctor.ui.feature.plan

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

/**
 * Load historical plan changes for a patient.
 */
public suspend fun loadPlanChangesFor(vm: DoctorViewModel, patientId: String):
    List<RemoteClinicalApi.RemotePlanChange> = vm.loadPlanChanges(patientId)
