/*
 * Holds stage progress, milestones and a next-review text together.
 */
package com.vellatra.doctor.data

data class InstrumentTracking(
    val stageIndex: Int,
    val stageLabel: String,
    val totalStages: Int,
    val milestones: List<InstrumentMilestone>,
    val nextReview: String
)
