/*
 * Tracks one encounter's capture tasks with submission, offline and sync state, and derives
 * progress counts from them.
 */
package com.vellatra.doctor.data

data class CaptureSession(
    val encounterId: String,
    val tasks: List<CaptureTask>,
    val submitted: Boolean = false,
    val offline: Boolean = false,
    val lastSyncAt: String? = null,
) {
    val doneCount: Int get() = tasks.count { it.status == CaptureStatus.DONE }
    /**
     * Only required tasks not yet DONE count; unfinished optional tasks never block.
     */
    val blockedCount: Int get() = tasks.count { it.required && it.status != CaptureStatus.DONE }
}
