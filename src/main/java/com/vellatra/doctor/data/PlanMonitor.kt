package com.vellatra.doctor.data

/** 监测计划项。 */
data class PlanMonitor(val item: String, val frequency: String, val source: String, val owner: String)
