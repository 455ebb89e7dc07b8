package com.vellatra.doctor.data

/** One category row of the formula cross table. */
data class CaseFormulaCross(
    val name: String,
    /** total mentions of this category */
    val mentions: Int,
    /** formulas used with this category: formula name → count */
    val formulas: List<Pair<String, Int>>,
)
