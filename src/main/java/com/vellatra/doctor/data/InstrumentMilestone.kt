package com.vellatra.doctor.data

/** One milestone row. */
data class InstrumentMilestone(
    val stage: String,
    val label: String,
    val state: String,
)
