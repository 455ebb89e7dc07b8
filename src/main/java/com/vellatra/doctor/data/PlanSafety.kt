package com.vellatra.doctor.data

/** 安全性监测项。 */
data class PlanSafety(val label: String, val text: String)
