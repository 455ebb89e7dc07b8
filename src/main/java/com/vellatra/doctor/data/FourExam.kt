package com.vellatra.doctor.data

/** 四诊合参 */
data class FourExam(
    val kind: String,
    val findings: List<String>,
    val quality: String,
    val qualityTone: String,
    val source: String,
    val capturedAt: String,
)
