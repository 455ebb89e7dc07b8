/*
 * Decides whether a signing time lies within a recent window of days.
 */
@file:JvmName("DoctorExportKt")

package com.vellatra.doctor.data

import java.text.SimpleDateFormat
import java.util.Locale

private val recordTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

/** 签署时间无法解析时视为在期限内。 */
fun signedWithinDays(signedAt: String, days: Int): Boolean {
    if (days <= 0) return true
    val t = runCatching { recordTimeFormat.parse(signedAt)?.time }.getOrNull() ?: return true
    // days * 24L promotes to Long, so large day counts don't overflow Int.
    return t >= System.currentTimeMillis() - days * 24L * 60 * 60 * 1000
}
