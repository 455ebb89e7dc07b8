/*
 * One visit record as an immutable Kotlin data class, so equality, hashCode and copy cover every
 * constructor property.
 */
package com.vellatra.doctor.data

/**
 * Fields without defaults must be passed; version defaults to 1 and both amend fields to null.
 */
data class VisitRecord(
    val id: String,
    val encounterId: String,
    val patientId: String,
    val patientName: String,
    val chiefComplaint: String = "",
    val presentIllness: String = "",
    val fourExam: String = "",
    val syndrome: String,
    val treatment: String,
    val formula: String,
    val advice: String,
    val followUp: String,
    val syndromeAnalysis: String = "",
    val formulaAnalysis: String = "",
    val nursing: String = "",
    val outcome: String = "",
    val doctorName: String,
    val signedAt: String,
    val status: RecordStatus,
    val version: Int = 1,
    val amendsRecordId: String? = null,
    val amendReason: String? = null
)
