package com.vellatra.doctor.data

/** 假设的复核记录。 */
data class InstrumentHypothesisReview(
    val hypothesisId: String,
    val status: String,
    val note: String,
    val reviewedAt: String
)
