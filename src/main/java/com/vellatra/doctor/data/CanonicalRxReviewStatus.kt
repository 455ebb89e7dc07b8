/*
 * Maps prescription review status strings to fixed states with patient and doctor labels, falling
 * back to Unknown.
 */
package com.vellatra.doctor.data

enum class CanonicalRxReviewStatus(
    val wire: String,
    val patientLabel: String,
    val doctorLabel: String,
) {
    Pending("pending", "待审方", "待审方"),
    Approved("approved", "审方通过", "审方通过"),
    Returned("returned", "审方退回", "审方退回"),
    Rejected("rejected", "审方拒绝", "审方拒绝"),
    Unknown("", "审方处理中", "审方处理中"),
    ;

    companion object {
        fun fromWire(raw: String?): CanonicalRxReviewStatus {
            val s = raw?.trim()
            return entries.firstOrNull {
                // Matches trimmed input regardless of case; null compares false, so null, blank
                // and unlisted values all give Unknown.
                it.wire.isNotBlank() && s?.equals(it.wire, true) == true
            } ?: Unknown
        }
    }
}
