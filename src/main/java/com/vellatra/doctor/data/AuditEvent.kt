/*
 * Holds one audit entry with its time, actor, action, target and detail, plus a risk flag that is
 * false by default.
 */
package com.vellatra.doctor.data

data class AuditEvent(
    val id: String,
    val at: String,
    val actor: String,
    val action: String,
    val target: String,
    val detail: String,
    val risk: Boolean = false,
)
