/*
 * Holds seventeen values: a view model, an encounter, an attachment list, an extra-field list,
 * eleven callbacks and two Ints. On each call it replays them with whatever Composer and flag
 * integer it receives. Because the fields never change after construction, every invoke on one
 * instance forwards the same encounter and lists.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

// Forwards the captured arguments together with the composer and its flags.
class PatientDetailScreenLambda23(
    private val vm: DoctorViewModel,
    private val encounter: Encounter,
    private val items: List<AttachmentItem>,
    private val extras: List<ExtraField>,
    private val callback4: (String) -> Unit,
    private val callback5: (String) -> Unit,
    private val callback6: (String) -> Unit,
    private val callback7: (String) -> Unit,
    private val callback8: (String) -> Unit,
    private val callback9: (String) -> Unit,
    private val callback10: (String) -> Unit,
    private val callback11: (String?) -> Unit,
    private val callback12: (Boolean) -> Unit,
    private val callback13: (MedicationLine) -> Unit,
    private val callback14: (MedicationLine) -> Unit,
    private val tab: Int,
    private val page: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 and p2 are not kept between calls. Each invoke forwards the values it was just given.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Order matters here. callback4 to callback10 share the (String) -> Unit type, callback13
        // and callback14 share (MedicationLine) -> Unit, and tab and page are both Int, so a swap
        // among them would compile unnoticed.
        return patientDetailScreenLambda23(vm, encounter, items, extras, callback4, callback5, callback6, callback7, callback8, callback9, callback10, callback11, callback12, callback13, callback14, tab, page, p1, p2)
    }
}
