/*
 * Keeps twenty-seven arguments so they can be forwarded, unchanged and in declaration order,
 * whenever the object is called with a Composer and an Int. It has the same captured fields as
 * PatientDetailScreenLambda10 but calls patientDetailScreenLambda4 instead. Since the fields are
 * read-only, a new instance is needed to pass different callbacks or tab, page, section and slot
 * values.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

// Forwards the captured arguments together with the composer and its flags.
class PatientDetailScreenLambda4(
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
     * Only the composer and the integer vary between calls. Both go last in the forwarded list,
     * after the twenty-seven captured values.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // The forwarding list must line up with patientDetailScreenLambda4's parameters.
        // callback15 and callback16 are both (MedicationLine) -> Unit and callback17 and
        // callback18 are both (TcmHerbLine) -> Unit, so exchanging either pair would still
        // type-check but swap the handlers.
        return patientDetailScreenLambda4(vm, text, onRetry, callback3, callback4, callback5, callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, callback15, callback16, callback17, callback18, callback19, callback20, onDismiss, action22, tab, page, section, slot, p1, p2)
    }
}
