package com.vellatra.doctor.data

/** Signing and review counts of the sediment. */
data class InstrumentSediment(
    val signedCount: Int,
    val latestVersion: Int,
    val latestSignedAt: String?,
    val pendingReview: Int,
)
