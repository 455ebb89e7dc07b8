package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {
    // A blank or literal "null" ack_at means the advice has not been acknowledged yet.
    fun advices(token: String, subjectId: String): List<RemoteAdvice> = blocking {
        // A response without "items" yields an empty list rather than an error.
        val arr = call("GET", "clinical/doctor/advices?subject_id=$subjectId", token)
            .optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RemoteAdvice(
                o.optString("advice_id"), o.optString("encounter_id"),
                o.optString("subject_id"), o.optString("summary"),
                o.optString("body"), o.optString("created_at"),
                o.optString("ack_at").ifBlank { null }?.takeIf { it != "null" },
            )
        }
    }

    // Only the first 50 changes are sent.
    fun createPlanChange(
        token: String, planId: String, subjectId: String, encounterId: String,
        fromVersion: Int, toVersion: Int, changes: List<PlanChangeItem>,
    ): RemotePlanChange = blocking {
        val body = JSONObject().put("subject_id", subjectId)
        // A blank encounter is left out of the body rather than sent as an empty string.
        if (encounterId.isNotBlank()) body.put("encounter_id", encounterId)
        body.put("from_version", fromVersion)
        body.put("to_version", toVersion)
        val arr = JSONArray()
        // Changes past the first 50 are dropped without any error to the caller.
        changes.take(50).forEach {
            arr.put(
                JSONObject().put("item", it.item).put("action", it.action)
                    .put("before", it.before).put("after", it.after).put("reason", it.reason))
        }
        body.put("changes", arr)
        val out = call("POST", "clinical/doctor/plans/$planId/changes", token, body)
        // A missing version reads as 0 and a missing "changes" array is passed on as null; ack_at
        // gets the same blank or "null" handling as advices.
        RemotePlanChange(
            out.optString("change_id"), out.optInt("from_version"), out.optInt("to_version"),
            out.optJSONArray("changes"), out.optString("signed_by"),
            out.optString("created_at"), out.optString("ack_at").ifBlank { null }?.takeIf { it != "null" },
        )
    }

    fun messageTemplates(token: String, role: String = "doctor"): List<RemoteMessageTemplate> = blocking {
        val arr = call("GET", "clinical/message-templates?role=$role", token)
            .optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RemoteMessageTemplate(o.optString("template_id"), o.optString("role"),
                o.optString("category"), o.optString("title"), o.optString("body"))
        }
    }

    // Body and template are optional; the message is visible to both sides.
    fun sendCareMessage(token: String, subjectId: String, encounterId: String, body: String, templateId: String = ""): RemoteCareThread = blocking {
        // Unlike plan changes, encounter_id is sent even when blank.
        val payload = JSONObject().put("subject_id", subjectId).put("encounter_id", encounterId)
        if (body.isNotBlank()) payload.put("body", body)
        if (templateId.isNotBlank()) payload.put("template_id", templateId)
        payload.put("visibility", "both")
        val out = call("POST", "clinical/doctor/care-threads", token, payload)
        // A missing "messages" array yields a thread with no messages.
        val arr = out.optJSONArray("messages") ?: JSONArray()
        RemoteCareThread(out.optString("thread_id"), out.optString("encounter_id"), out.optString("subject_id"),
            out.optInt("unread_count"), out.optString("last_message_at").ifBlank { null }?.takeIf { it != "null" },
            (0 until arr.length()).map { i -> parseCareMessage(arr.getJSONObject(i)) })
    }

    fun setFollowUpDone(token: String, taskId: String, done: Boolean, expectedVersion: Int): RemoteFollowUpTask = blocking {
        parseFollowUpTask(call("POST", "clinical/doctor/followups/$taskId/done", token, JSONObject().put("done", done).put("expected_version", expectedVersion), clinicalV2 = true))
    }

    /**
     * dueDate is sent exactly as given, with no format check here.
     */
    fun createFollowUpTask(token: String, encounterId: String, expectedVersion: Int, title: String, method: String, dueDate: String): RemoteFollowUpTask = blocking {
        parseFollowUpTask(call("POST", "clinical/doctor/encounters/$encounterId/followups", token,
            JSONObject().put("title", title).put("method", method).put("due_date", dueDate).put("expected_version", expectedVersion), clinicalV2 = true))
    }

}
