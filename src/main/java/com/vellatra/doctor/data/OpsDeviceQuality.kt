/*
 * Quality summary for one source type: counts of total, qualified and suspect entries, plus
 * reasons.
 */
package com.vellatra.doctor.data

data class OpsDeviceQuality(
    val sourceType: String,
    val label: String,
    val total: Int,
    val qualified: Int,
    val suspect: Int,
    val availability: Int?,
    val vendorDerived: Int,
    val lastAt: String,
    val reasons: List<OpsQualityReason>
)
