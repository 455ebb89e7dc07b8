package com.vellatra.doctor.data

/** Summary counts for the case archive. */
data class CaseSummary(
    val total: Int = 0,
    val caseCount: Int = 0,
    val herbCases: Int = 0,
    val formulaCases: Int = 0,
    val incomplete: Int = 0,
    val quality: Int = 0,
    val herbKinds: Int = 0,
    val formulaKinds: Int = 0,
)
