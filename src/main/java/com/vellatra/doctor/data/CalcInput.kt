/*
 * Describes one calculator input field: its key, display text, unit, type, options, optional
 * bounds, step and default.
 */
package com.vellatra.doctor.data

data class CalcInput(
    val key: String,
    val label: String,
    val unit: String,
    val type: String,
    val options: List<CalcOption>,
    val min: Double?,
    val max: Double?,
    val step: Double,
    val placeholder: String,
    val defaultValue: String,
)
