/*
 * Bundles a latest encounter, two counts and an attention flag with value equality.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.data.Encounter

internal data class PatientSummary(
    val latest: Encounter,
    val visits: Int,
    val signed: Int,
    val attention: Boolean,
)
