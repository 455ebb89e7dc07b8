package com.vellatra.doctor.data

/** 可测量目标。 */
data class PlanTarget(val metric: String, val baseline: String, val target: String, val window: String, val source: String, val status: String)
