package com.vellatra.doctor.data

/**
 * One step of an agent run; state is "done", "wait" or "blocked" and is matched exactly.
 */
data class AgentStep(
    val label: String,
    val state: String,
    val note: String,
)
