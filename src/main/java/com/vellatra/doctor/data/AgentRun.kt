package com.vellatra.doctor.data

/**
 * One agent run for an encounter. progress is a fraction from 0 to 1; findings and suggested
 * tasks are plain text in stored order.
 */
data class AgentRun(
    val id: String,
    val encounterId: String,
    val patientName: String,
    val title: String,
    val kind: String,
    val status: AgentStatus,
    val progress: Float,
    val model: String,
    val startedAt: String,
    val duration: String,
    val steps: List<AgentStep>,
    val findings: List<String>,
    val suggestedTasks: List<String> = emptyList(),
)
