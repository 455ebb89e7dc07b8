/*
 * Holds one evidence entry's text fields and pill tone; equality compares all six fields.
 */
package com.vellatra.doctor.ui.feature.evidence

import com.vellatra.doctor.core.design.PillTone

internal data class EvidenceItem(
    val key: String, val title: String, val quality: String,
    val tone: PillTone, val findings: String, val note: String
)
