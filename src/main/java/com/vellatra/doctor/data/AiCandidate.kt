package com.vellatra.doctor.data

/**
 * One case an AI device drafted for the doctor; status is the server's display text
 * (待医师确认 / 已入案待签 / 证据不足 …), kept as given.
 */
data class AiCandidate(
    val id: String,
    val patientName: String,
    val source: String,
    val summary: String,
    val evidenceCount: Int,
    val status: String,
    val note: String,
)
