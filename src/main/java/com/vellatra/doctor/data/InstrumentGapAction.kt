/*
 * Plain value record for one action, including its due offset in days.
 */
package com.vellatra.doctor.data

data class InstrumentGapAction(
    val code: String,
    val name: String,
    val type: String,
    val actionTitle: String,
    val method: String,
    val dueInDays: Int
)
