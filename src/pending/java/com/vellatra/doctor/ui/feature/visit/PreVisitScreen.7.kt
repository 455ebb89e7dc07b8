package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CaptureSession
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openPatient(
    onOpen: (String) -> Unit,
    encounter: Encounter,
) {
    onOpen(encounter.patient.id)
}

/**
 * With [submit], hands the captured encounter over to the master doctor once its capture is
 * complete; otherwise completes a finished encounter or starts it.
 */
private fun onSubmitClick(
    submit: Boolean,
    encounter: Encounter,
    scope: CoroutineScope,
    onCompleted: () -> Unit,
    errorMessage: MutableState<String?>,
    doctorState: State<DoctorState>,
    submitting: MutableState<String?>,
    model: DoctorViewModel,
    onOpen: () -> Unit,
) {
    if (submit) {
        // Clears any earlier message first, so a retry that now launches the submission shows no
        // stale error.
        errorMessage.value = null
        val capture: CaptureSession? = doctorState.value.captureFor(encounter.id)
        // With no capture session for this encounter there is nothing to hand over.
        if (capture == null) {
            errorMessage.value = "请先完成四诊采集并交接；采集完成后可在此提交大师接诊。"
        } else if (capture.submitted) {
            errorMessage.value = "已提交大师接诊，等待大师进入诊中。"
        } else {
            scope.launch { pvSubmit(submitting, model, encounter, errorMessage) }
        }
        // Submit mode always stops here, so a submit click never completes or starts the encounter
        // below.
        return
    }
    when (encounter.status) {
        EncounterStatus.COMPLETED -> onCompleted()
        else -> scope.launch { openPatient(onOpen, submitting, model, encounter, errorMessage) }
    }
}
