/*
 * Models one encounter's follow-up as an immutable value that holds the patient, schedule counts,
 * tasks and optional outcome report.
 */
package com.vellatra.doctor.data

/**
 * The trailing report fields default to null or false, so a constructor call may omit them.
 */
data class FollowUp(
    val encounterId: String,
    val patientId:   String,
    val patientName: String,
    val syndrome:    String,
    val signedAt:    String,      // 开方日期
    val dueDays:     Int,         // 随访天数
    val remainDays:  Int,         // 剩余天数
    val tasks:       List<FollowUpTask>,
    val risk:        String?,     // 风险等级
    val outcomeScore: Int? = null,   // 回报评分
    val redFlag:     Boolean = false,     // 红旗标记
    val adverseReaction: Boolean = false, // 是否有不良反应
    val reportedAt:  String? = null,
)
