package com.vellatra.doctor.core.capability

/** 一条能力预览条目。 */
data class CapabilityEntry(
    val route: String,
    val title: String,
    val status: CapabilityStatus,
    val note: String,
)
