package com.vellatra.doctor.data

/** 本地发现的问题及其时间窗口。 */
data class InstrumentLocalIssue(
    val id: String,
    val metric: String,
    val statement: String,
    val windowStart: String,
    val windowEnd: String,
    val evidenceRefs: List<String>,
    val conclusionStatus: String,
    val algorithmVersion: String
)
