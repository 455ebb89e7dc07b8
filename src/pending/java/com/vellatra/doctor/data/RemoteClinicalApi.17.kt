package com.vellatra.doctor.data

/*
 * Nested data models for escalations, evidence and exam records returned by the
 * remote clinical API.
 */
class RemoteClinicalApi {

    /**
     * Lists are non-null, so an exam without entries holds empty lists; only savedAt may be
     * absent.
     */
    data class RemoteExam(
        val encounterId: String,
        val fourExam: List<RemoteExamFour>,
        val hdeb: List<RemoteExamHdeb>,
        val savedAt: String?,
    )

    data class RemoteExamFour(
        val kind: String,
        val findings: List<String>,
        val qualityTone: String,
        val source: String,
        val capturedAt: String,
    )

    data class RemoteEvidence(
        val claimId: String,
        val statement: String,
        val source: String,
        val observedAt: String,
        val domain: String?,
        val hdebStatus: String?,
        val reviewConclusion: String?,
    )

    /**
     * Trailing fields default to no deadline, not overdue and zero reminders, so the first eight
     * fields alone build an escalation.
     */
    data class RemoteEscalation(
        val id: String,
        val encounterId: String,
        val subjectId: String,
        val ruleKey: String,
        val severity: String,
        val detail: String,
        val status: String,
        val createdAt: String,
        val slaDueAt: String? = null,
        val overdue: Boolean = false,
        val autoEscalatedAt: String? = null,
        val reminderCount: Int = 0,
    )
}
