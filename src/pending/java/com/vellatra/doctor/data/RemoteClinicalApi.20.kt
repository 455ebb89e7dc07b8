package com.vellatra.doctor.data

import org.json.JSONArray

class RemoteClinicalApi(
    private val session: DoctorSession,
    private val client: RemoteApiClient
) {

    /**
     * subjectId and subjectName accept null; the four trailing text fields default to empty
     * strings, so callers may omit them.
     */
    data class RemoteRecord(
        val id: String,
        val encounterId: String,
        val subjectId: String? = null,
        val subjectName: String?,
        val doctorName: String,
        val org: String,
        val version: Int,
        val chiefComplaint: String,
        val presentIllness: String,
        val fourExam: String,
        val syndrome: String,
        val treatment: String,
        val formula: String,
        val advice: String,
        val followUp: String,
        val syndromeAnalysis: String = "",
        val formulaAnalysis: String = "",
        val nursing: String = "",
        val outcome: String = "",
        val signedAt: String
    )

    /**
     * changes may be null and ackAt defaults to null; nothing here checks fromVersion against
     * toVersion.
     */
    data class RemotePlanChange(
        val changeId: String,
        val fromVersion: Int,
        val toVersion: Int,
        val changes: JSONArray?,
        val signedBy: String,
        val createdAt: String,
        val ackAt: String? = null
    )

}
