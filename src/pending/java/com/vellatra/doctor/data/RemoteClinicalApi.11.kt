package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {
    fun sharedPatient(token: String, subjectId: String): SharedPatient = blocking {
        // Every section below is optional in the response: a missing array becomes an empty list
        // rather than an error, but any element that is not a JSON object makes getJSONObject
        // throw.
        val json = call("GET", "clinical/doctor/patients/$subjectId/shared", token, requireAuth = true)
        // If "subject" is absent, the id falls back to the requested subjectId and the name to a
        // generic label.
        val subject = json.optJSONObject("subject") ?: JSONObject()
        val bindings = json.optJSONArray("device_bindings") ?: JSONArray()
        val observations = json.optJSONArray("observations") ?: JSONArray()
        val evidence = json.optJSONArray("evidence") ?: JSONArray()
        val safety = json.optJSONArray("safety_reports") ?: JSONArray()
        val encounters = json.optJSONArray("encounters") ?: JSONArray()
        val records = json.optJSONArray("records") ?: JSONArray()
        val prescriptions = json.optJSONArray("prescriptions") ?: JSONArray()
        val followUps = json.optJSONArray("follow_ups") ?: JSONArray()
        // org.json's optString turns an explicit JSON null into the text "null", so optional
        // fields treat both blank and "null" as absent.
        SharedPatient(
            id = subject.optString("subject_id", subjectId),
            name = subject.optString("name", "患者"),
            bindings = List(bindings.length()) { i ->
                bindings.getJSONObject(i).let {
                    // Firmware and SDK version stay null when unreported, so they are never shown
                    // as the literal "null".
                    RemoteBinding(it.optString("vendor"), it.optString("model"), it.optString("serial_no"),
                        it.optString("firmware").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("sdk_version").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("bound_at"))
                }
            },
            observations = List(observations.length()) { i ->
                observations.getJSONObject(i).let { item ->
                    val points = item.optJSONArray("points") ?: JSONArray()
                    // The count defaults to 0 and is taken from the server, not from the number of
                    // points, so the two can differ.
                    RemoteMetric(
                        metric = item.optString("metric"),
                        unitCode = item.optString("unit_code").takeUnless { it.isBlank() || it == "null" },
                        vendorDerived = item.optBoolean("vendor_derived"),
                        latestAt = item.optString("latest_at").takeUnless { it.isBlank() || it == "null" },
                        count = item.optInt("count"),
                        points = List(points.length()) { p ->
                            points.getJSONObject(p).let { point ->
                                RemoteMetricPoint(
                                    point.optString("observed_at"),
                                    point.optString("value"),
                                    point.optString("quality_code").takeUnless { it.isBlank() || it == "null" },
                                )
                            }
                        },
                    )
                }
            },
            evidence = List(evidence.length()) { i ->
                evidence.getJSONObject(i).let {
                    // Only domain, status and review conclusion may be missing; the other evidence
                    // fields fall back to "" when absent.
                    RemoteEvidence(it.optString("claim_id"), it.optString("statement"), it.optString("source"),
                        it.optString("observed_at"), it.optString("domain").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("hdeb_status").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("review_conclusion").takeUnless { value -> value.isBlank() || value == "null" })
                }
            },
            safetyReports = List(safety.length()) { i ->
                safety.getJSONObject(i).let { item ->
                    RemoteSafetyReport(
                        reportId = item.optString("report_id"),
                        scope = item.optString("scope"),
                        category = item.optString("category"),
                        severity = item.optString("severity"),
                        occurredAt = item.optString("occurred_at").takeUnless { it.isBlank() || it == "null" },
                        description = item.optString("description"),
                        currentState = item.optString("current_state").takeUnless { it.isBlank() || it == "null" },
                        status = item.optString("status"),
                        resolutionNote = item.optString("resolution_note").takeUnless { it.isBlank() || it == "null" },
                        createdAt = item.optString("created_at"),
                    )
                }
            },
            encounters = List(encounters.length()) { i -> parseEncounter(encounters.getJSONObject(i)) },
            records = List(records.length()) { i -> parseRecord(records.getJSONObject(i)) },
            prescriptions = List(prescriptions.length()) { i -> parseRx(prescriptions.getJSONObject(i)) },
            followUps = List(followUps.length()) { i -> parseFollowUpTask(followUps.getJSONObject(i)) },
            exam = (json.opt("exam") as? JSONObject)?.let(::parseExam),
            attachments = json.optJSONArray("attachments").let { array ->
                List(array?.length() ?: 0) { index -> parseAttachment(array!!.getJSONObject(index)) }
            },
        )
    }

    /**
     * Optional narrative fields collapse to "" here, but signedAt stays null, so null marks an
     * unsigned encounter. Version is forced to at least 1, so a missing 0 or a negative value
     * reads as 1. A missing age reads as 0.
     */
    private fun parseEncounter(json: JSONObject): RemoteEncounter = RemoteEncounter(
        encounterId = json.optString("encounter_id"),
        subjectId = json.optString("subject_id"),
        subjectName = json.optString("subject_name").takeUnless { it.isBlank() || it == "null" },
        subjectSex = json.optString("subject_sex").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        subjectAge = json.optInt("subject_age", 0),
        org = json.optString("org"),
        status = json.optString("status"),
        version = json.optInt("version", 1).coerceAtLeast(1),
        reason = json.optString("reason"),
        chiefComplaint = json.optString("chief_complaint").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        presentIllness = json.optString("present_illness").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        pastHistory = json.optString("past_history").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        medication = json.optString("medication").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        questions = strings(json.optJSONArray("questions")),
        symptomDiary = json.optString("symptom_diary").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        evidenceRefs = strings(json.optJSONArray("evidence_refs")),
        imageRefs = strings(json.optJSONArray("documents")),
        diseaseId = json.optString("disease_id"),
        createdAt = json.optString("created_at"),
        signedAt = json.optString("signed_at").takeUnless { it.isBlank() || it == "null" },
    )
}
