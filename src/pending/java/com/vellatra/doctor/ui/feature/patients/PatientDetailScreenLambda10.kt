/*
 * Packs twenty-seven values into an object that can be called with a Compose Composer and an Int,
 * so one fixed argument set can be replayed on every call. Every field is read-only and set once
 * in the constructor, so repeated invokes pass identical captured values and only the composer and
 * the integer change. PatientDetailScreenLambda4 captures the same fields in the same order and
 * differs only in the function it calls.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

// Forwards the captured arguments together with the composer and its flags.
class PatientDetailScreenLambda10(
    private val vm: DoctorViewModel,
    private val text: String,
    private val onRetry: () -> Unit,
    private val callback3: (EncounterStatus) -> Unit,
    private val callback4: (String) -> Unit,
    private val callback5: (String) -> Unit,
    private val callback6: (String) -> Unit,
    private val callback7: (String) -> Unit,
    private val callback8: (String) -> Unit,
    private val callback9: (String) -> Unit,
    private val callback10: (String) -> Unit,
    private val callback11: (Boolean) -> Unit,
    private val callback12: (String) -> Unit,
    private val callback13: (String?) -> Unit,
    private val callback14: (Boolean) -> Unit,
    private val callback15: (MedicationLine) -> Unit,
    private val callback16: (MedicationLine) -> Unit,
    private val callback17: (TcmHerbLine) -> Unit,
    private val callback18: (TcmHerbLine) -> Unit,
    private val callback19: (String) -> Unit,
    private val callback20: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val action22: (String) -> Unit,
    private val tab: Int,
    private val page: Int,
    private val section: Int,
    private val slot: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The caller supplies p1 and p2 on each call. They are appended after the captured values and
     * are never stored.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The argument order must match patientDetailScreenLambda10's parameters one for one.
        // Seven (String) -> Unit callbacks sit side by side (callback4 to callback10), and tab,
        // page, section and slot are all Int. Swapping callback4 with callback5, or page with
        // section, would still compile but would send those values to the wrong parameter.
        return patientDetailScreenLambda10(vm, text, onRetry, callback3, callback4, callback5, callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15, callback16, callback17, callback18, callback19, callback20, onDismiss, action22, tab, page, section, slot, p1, p2)
    }
}
