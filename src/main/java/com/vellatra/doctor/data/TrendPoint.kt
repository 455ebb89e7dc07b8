package com.vellatra.doctor.data

/** 趋势点：睡眠时长（小时）、觉醒次数与 HRV。 */
data class TrendPoint(
    val label: String,
    val sleepHours: Float,
    val awaken: Int,
    val hrv: Int,
    /** 对应日期，默认为空串 */
    val day: String = "",
)
