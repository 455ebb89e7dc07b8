/*
 * Holds display text, score, band, alerts, error and answer counts.
 */
package com.vellatra.doctor.data

data class ToolEvaluation(
    val display: String = "",
    val rawValue: Double? = null,
    val band: ScoreBand? = null,
    val alerts: List<String> = emptyList(),
    val error: String? = null,
    val answered: Int = 0,
    val total: Int = 0,
    val complete: Boolean = false,
) {
    /**
     * For example, 3 of 4 gives 0.75, and a total of zero or less yields 0.
     */
    val progress: Float get() = if (total <= 0) 0f else answered.toFloat() / total
}
