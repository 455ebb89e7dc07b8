package com.vellatra.doctor.data

class RemoteClinicalApi {
/**
 * subjectName and signedAt may be null; fields left out default to version 1, empty text and no
 * questions.
 */
data class RemoteEncounter(
    val id: String,
    val subjectId: String,
    val subjectName: String?,
    val subjectSex: String,
    val subjectAge: Int,
    val org: String,
    val status: String,
    val version: Int = 1,
    val reason: String,
    val chiefComplaint: String = "",
    val presentIllness: String = "",
    val pastHistory: String = "",
    val medication: String = "",
    val questions: List<String> = emptyList(),
    val symptomDiary: String = "",
    val evidenceRefs: List<String>,
    val documents: List<String>,
    val diseaseId: String = "",
    val createdAt: String,
    val signedAt: String?,
)
}
