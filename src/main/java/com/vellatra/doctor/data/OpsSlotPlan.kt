/*
 * Groups a day's slots with a note, and keeps the date as an unparsed string.
 */
package com.vellatra.doctor.data

data class OpsSlotPlan(
    val date: String,
    val items: List<OpsSlot>,
    val note: String,
)
