/*
 * Attaches a label, tone and advice to a numeric range.
 */
package com.vellatra.doctor.data

data class ScoreBand(
    val min: Double,
    val max: Double,
    val label: String,
    val tone: String,
    val advice: String,
) {
    /**
     * Both bounds are inclusive: with min 0 and max 10, the value 10 matches.
     */
    fun contains(value: Double): Boolean = value >= min && value <= max
}
