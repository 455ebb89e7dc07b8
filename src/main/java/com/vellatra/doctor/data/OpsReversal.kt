/*
 * Immutable reversal entry in which every field, including level and window, is free text.
 */
package com.vellatra.doctor.data

data class OpsReversal(
    val level: String,
    val label: String,
    val goal: String,
    val window: String,
    val note: String,
)
