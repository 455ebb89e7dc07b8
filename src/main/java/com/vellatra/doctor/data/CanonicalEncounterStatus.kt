/*
 * Maps encounter status strings from the wire to fixed states, each carrying a patient-facing and
 * a doctor-facing label.
 */
package com.vellatra.doctor.data

enum class CanonicalEncounterStatus(
    val wire: String,
    val patientLabel: String,
    val doctorLabel: String,
) {
    Submitted("submitted", "待接诊", "待接诊"),
    Accepted("accepted", "医师已接诊", "接诊中"),
    Signed("signed", "医案已签署", "已完成"),
    FollowUp("follow_up", "随访中", "随访中"),
    Closed("closed", "已完成", "已关闭"),
    Cancelled("cancelled", "已取消", "已取消"),
    Referred("referred", "已转诊", "已转诊"),
    /**
     * The blank wire value keeps the lookup from ever matching this entry, so it is only the
     * fallback.
     */
    Unknown("", "处理中", "处理中"),
    ;

    companion object {
        /**
         * Null or blank input yields Unknown; for example " ACCEPTED " is trimmed and matches
         * Accepted regardless of case.
         */
        fun fromWire(raw: String?): CanonicalEncounterStatus {
            val s = raw?.trim().orEmpty()
            // "pending" is accepted as an alias for Submitted
            if (s.equals("pending", true)) return Submitted
            return entries.firstOrNull { it.wire.isNotBlank() && it.wire.equals(s, true) } ?: Unknown
        }
    }
}
