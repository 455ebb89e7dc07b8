/*
 * Runs a pending pharmacy action on the IO dispatcher, showing the submitting flag meanwhile, then
 * posts either the error or a success message and resets the action form only on success.
 */
package com.vellatra.doctor.ui.feature.pharmacy

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.data.DoctorRepository

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun submitPharmacyAction(
    pending: PharmacyAction,
    amountFen: Ref.IntRef,
    submitting: MutableState<Boolean>,
    note: String,
    message: MutableState<String?>,
    action: MutableState<PharmacyAction?>,
    actionNote: MutableState<String>,
    actionPrice: MutableState<String>,
) {
    submitting.value = true
    // A null result means the action succeeded; otherwise it is the error text.
    val err = withContext(Dispatchers.IO) {
        pending.perform(note, amountFen.element)
    }
    // When a price is required, the success text quotes amountFen formatted through
    // DoctorRepository.yuan.
    message.value = err ?: if (pending.priceRequired) {
        "已通过并核价 ${DoctorRepository.yuan(amountFen.element)}；患者端同步后可见"
    } else {
        "已提交，患者端同步后可见"
    }
    submitting.value = false
    // On failure the selected action, typed note and price stay unchanged.
    if (err == null) {
        action.value = null
        actionNote.value = ""
        actionPrice.value = ""
    }
}
