package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {

    fun updateFollowUpTask(
        token: String,
        taskId: String,
        expectedVersion: Int,
        title: String,
        method: String,
        dueDate: String
    ): RemoteFollowUpTask = blocking {
        // The caller passes the version it last read with the task, and the server receives it as
        // expected_version alongside the edited fields.
        val body = JSONObject().put("title", title)
            .put("method", method)
            .put("due_date", dueDate)
            .put("expected_version", expectedVersion)
        parseFollowUpTask(call("PATCH", "clinical/doctor/followups/$taskId", token, body, true))
    }

    fun deleteFollowUpTask(token: String, taskId: String, expectedVersion: Int, reason: String): Unit =
        blocking {
            // DELETE carries a JSON body here, so the version and reason travel with the request
            // rather than in the path.
            val body = JSONObject().put("expected_version", expectedVersion).put("reason", reason)
            call("DELETE", "clinical/doctor/followups/$taskId", token, body, true)
        }

    fun registerPatient(
        token: String,
        name: String,
        gender: String,
        age: Int,
        chief: String,
        historyTags: List<String> = emptyList(),
        diseaseId: String? = null
    ): RemoteEncounter = blocking {
        val body = JSONObject()
            .put("name", name).put("gender", gender).put("age", age).put("chief", chief)
        // Optional fields are only sent when present
        if (historyTags.isNotEmpty()) {
            val arr = JSONArray()
            historyTags.forEach { arr.put(it) }
            body.put("history_tags", arr)
        }
        // A blank disease id is treated like null and omitted, not sent as an empty string.
        if (!diseaseId.isNullOrBlank()) {
            body.put("disease_id", diseaseId)
        }
        parseEncounter(call("POST", "clinical/doctor/patients", token, body))
    }

    fun submitCapture(token: String, encounterId: String, tasks: JSONArray, offline: Boolean): CaptureSubmission =
        blocking {
            val body = JSONObject().put("tasks", tasks).put("offline", offline)
            val json = call(
                "POST", "clinical/doctor/encounters/$encounterId/capture/submit",
                token, body
            )
            // optString yields "" and optInt 0 when a field is missing, so an incomplete response
            // still builds a submission with empty or zero fields.
            CaptureSubmission(
                submissionId = json.optString("submission_id"),
                payloadHash = json.optString("payload_hash"),
                submittedAt = json.optString("submitted_at"),
                doneCount = json.optInt("done_count"),
                blockedCount = json.optInt("blocked_count"),
                idempotent = json.optBoolean("idempotent")
            )
        }

    fun saveConsent(
        token: String,
        subjectId: String,
        scope: String,
        granted: Boolean,
        policyVersion: String = "doctor-consent-v1"
    ): JSONObject = blocking {
        val body = JSONObject()
            .put("subject_id", subjectId)
            .put("scope", scope)
            .put("granted", granted)
            .put("policy_version", policyVersion)
        call("POST", "privacy/consents", token, body)
    }

    fun exams(token: String): List<RemoteExam> = blocking {
        val json = call("GET", "clinical/doctor/exams", token)
        // A response without "items" gives an empty list instead of throwing.
        val items = json.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).map { index -> parseExam(items.getJSONObject(index)) }
    }

    fun saveExam(
        token: String,
        encounterId: String,
        fourExam: List<FourExam>,
        hdeb: List<HdebDomain>
    ): RemoteExam = blocking {
        val json = call(
            method = "POST",
            path = "clinical/doctor/encounters/$encounterId/exam",
            token = token,
            body = examPayloadJson(fourExam, hdeb)
        )
        parseExam(json)
    }

    internal fun examPayloadJson(fourExam: List<FourExam>, hdeb: List<HdebDomain>): JSONObject {
        // hdeb is flattened to one entry per item, so domains with 3 and 2 items give 5 entries,
        // and a domain with no items adds none. Each findings list becomes its own JSON array.
        return JSONObject()
            .put(
                "four_exam",
                JSONArray().also { arr ->
                    fourExam.forEach { exam ->
                        arr.put(
                            JSONObject()
                                .put("kind", exam.kind)
                                .put("findings", JSONArray(exam.findings))
                                .put("quality_tone", exam.qualityTone)
                                .put("source", exam.source)
                        )
                    }
                }
            )
            .put(
                "hdeb",
                JSONArray().also { arr ->
                    // One flat entry per item, tagged with its domain
                    hdeb.forEach { domain ->
                        domain.items.forEach { item ->
                            arr.put(
                                JSONObject()
                                    .put("domain", domain.domain)
                                    .put("label", item.label)
                                    .put("value", item.value)
                                    .put("available", item.available)
                            )
                        }
                    }
                }
            )
    }

}
