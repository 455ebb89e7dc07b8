/*
 * Groups four string lists for a scheme's workflow: first visit, follow-ups, escalation and
 * patient tasks.
 */
package com.vellatra.doctor.data

data class SchemeWorkflow(
    val firstVisit: List<String>,
    val followUps: List<String>,
    val escalation: List<String>,
    val patientTasks: List<String>,
)
