package com.vellatra.doctor.data

/**
 * Equality compares every field, so two tasks with the same id can still differ.
 */
data class FollowUpTask(
    val id:      String,    // 任务唯一ID
    val title:   String,    // 任务名称
    val method:  String,    // 随访方式
    val done:    Boolean,
    val dueDate: String = "", // 预定日期
    val doneAt:  String? = null, // 实际完成时间
    val version: Int = 1,   // 任务版本
)
