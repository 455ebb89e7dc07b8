/*
 * Holds one plan action, its task titles, and progress as done out of total.
 */
package com.vellatra.doctor.data

data class PlanAction(
    val method: String, val role: String, val action: String,
    val done: Int, val total: Int, val taskTitles: List<String>,
    val established: Boolean, val source: String, val code: String,
)
