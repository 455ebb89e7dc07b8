/*
 * Holds a hypothesis, its supporting, counter and confounder references, and its review outcome.
 */
package com.vellatra.doctor.data

/** 假设及其复核状态。 */
data class InstrumentHypothesis(
    val id: String,
    val statement: String,
    val status: String,
    val evidenceRefs: List<String>,
    val counterRefs: List<String>,
    val confounderRefs: List<String>,
    val algorithmVersion: String,
    val reviewNote: String,
    val reviewedAt: String?
) {
    /**
     * Unknown or empty status codes fall back to the pending label.
     */
    val statusLabel: String
        get() = when (status) {
            "reviewed" -> "已复核"
            "rejected" -> "已排除"
            "stale" -> "已过期"
            else -> "待验证"
        }
}
