package com.vellatra.doctor.data

/** 会诊意见。 */
data class ConsultOpinion(
    val author: String,
    val org: String,
    val at: String,
    val text: String,
)
