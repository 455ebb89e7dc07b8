/*
 * One time slot with its remaining count and a status string.
 */
package com.vellatra.doctor.data

data class OpsSlot(
    val time: String,
    val remaining: Int,
    val status: String,
)
