package com.vellatra.doctor.data

/** 一例会诊。 */
data class ConsultCase(
    val id: String,
    val encounterId: String,
    val patientName: String,
    val age: Int,
    val question: String,
    val fromOrg: String,
    val toOrg: String,
    val status: ConsultStatus,
    val invitedAt: String,
    val opinions: List<ConsultOpinion> = emptyList(),
)
