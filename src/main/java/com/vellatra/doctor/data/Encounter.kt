/*
 * Holds one consultation record: patient, doctor-side status, free-text history and lists of
 * issues, risks, candidates and other structured data.
 */
package com.vellatra.doctor.data

/**
 * Fields from slot onward have defaults, so callers can omit them; version starts at 1 and arrival
 * at CONFIRMED.
 */
data class Encounter(
    val id: String,
    val patient: Patient,
    val status: EncounterStatus,
    val reason: String,
    val chiefComplaint: String,
    val presentIllness: String,
    val pastHistory: String,
    val medication: String,
    val keyIssues: List<String>,
    val risks: List<Risk>,
    val candidates: List<Candidate>,
    val missing: List<String>,
    val fourExam: List<FourExam>,
    val hdeb: List<HdebDomain>,
    val slot: String = "",
    val day: String = "",
    val diseaseId: String = "",
    val arrival: ArrivalStatus = ArrivalStatus.CONFIRMED,
    val documents: List<String> = emptyList(),
    val patientQuestions: List<String> = emptyList(),
    val symptomDiary: String = "",
    val version: Int = 1,
)
