/*
 * Holds one capture item; a new task defaults to pending, not a supplement, and has no quality or
 * update time.
 */
package com.vellatra.doctor.data

data class CaptureTask(
    val id: String, val code: String, val title: String, val hint: String, val required: Boolean,
    val status: CaptureStatus = CaptureStatus.PENDING, val quality: String? = null, val updatedAt: String? = null,
    // true 表示追加项
    val supplement: Boolean = false,
)
