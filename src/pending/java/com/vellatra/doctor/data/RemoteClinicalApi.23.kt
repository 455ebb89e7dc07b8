package com.vellatra.doctor.data

class RemoteClinicalApi {

    /**
     * Only exam is nullable; every other part is a list, so a missing exam is null rather than
     * empty.
     */
    data class SharedPatient(
        val subjectId: String,
        val name: String,
        val bindings: List<RemoteBinding>,
        val metrics: List<RemoteMetric>,
        val evidence: List<RemoteEvidence>,
        val safetyReports: List<RemoteSafetyReport>,
        val encounters: List<RemoteEncounter>,
        val records: List<RemoteRecord>,
        val prescriptions: List<RemoteRx>,
        val followUps: List<RemoteFollowUpTask>,
        val exam: RemoteExam?,
        val attachments: List<RemoteAttachment>,
    )

    /**
     * The record is always present, but prescription may be null, so callers must handle a signed
     * record without one.
     */
    data class SignResult(
        val record: RemoteRecord,
        val prescription: RemoteRx?,
    )

    data class StructuredFourExam(
        val tongueBody: String,
        val tongueCoating: String,
        val sublingual: String,
        val pulsePosition: String,
        val pulseRate: String,
        val pulseShape: String,
        val complexion: String,
        val tenQuestions: Map<String, String>,
        val unevaluated: Boolean,
        val consistencyNote: String,
    )
}
