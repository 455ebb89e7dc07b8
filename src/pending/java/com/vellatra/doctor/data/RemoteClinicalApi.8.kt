package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

// Clinical doctor endpoints for follow-ups, supplement requests, encounter outcomes,
// escalations, care threads, care messages and plan changes. Members used here that are
// declared elsewhere in this class:
//
// fun call(method: String, path: String, token: String, body: JSONObject?, retry: Boolean): JSONObject
// private fun <T> blocking(block: suspend () -> T): T
// private fun parseFollowUpTask(json: JSONObject): RemoteFollowUpTask
// suspend fun loadCareThreads(subjectId: String, api: RemoteClinicalApi, token: String): List<RemoteCareThread>
// class RemoteCareMessage
// class RemoteCareThread
// class RemoteEscalation
// class RemoteFollowUpTask
// class RemoteOutcome
// class RemotePlanChange
class RemoteClinicalApi {

    /**
     * This is the only call here that passes retry = true explicitly. The other calls take the
     * default.
     */
    fun followUps(token: String): List<RemoteFollowUpTask> = blocking {
        val json = call("GET", "clinical/doctor/followups", token, null, true)
        // A response without "items" gives an empty list rather than an error. A non-object
        // element makes getJSONObject throw.
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { parseFollowUpTask(arr.getJSONObject(it)) }
    }

    /** 为就诊提交补充检查请求：项目列表，备注非空时一并提交。 */
    fun createSupplementRequest(
        token: String, encounterId: String, items: List<String>, note: String,
    ) = blocking {
        val body = JSONObject().apply {
            put("items", JSONArray(items))
            // A blank note is left out of the body entirely, so it is never sent as an empty
            // string.
            if (note.isNotBlank()) put("note", note)
        }
        // The response is discarded and the function returns Unit.
        call("POST", "clinical/doctor/encounters/$encounterId/supplement-requests", token, body)
        Unit
    }

    fun outcome(token: String, encounterId: String): RemoteOutcome = blocking {
        val json = call("GET", "clinical/doctor/encounters/$encounterId/outcome", token, null)
        // Missing fields default to "", 0 or false, so an outcome_score of 0 cannot be told apart
        // from an absent one.
        RemoteOutcome(
            encounter_id = json.optString("encounter_id"),
            subject_id = json.optString("subject_id"),
            outcome_score = json.optInt("outcome_score"),
            outcome_note = json.optString("outcome_note"),
            adverse_reaction = json.optBoolean("adverse_reaction"),
            adverse_detail = json.optString("adverse_detail"),
            red_flag = json.optBoolean("red_flag"),
            reported_at = json.optString("reported_at"),
        )
    }

    fun escalations(token: String, status: String = "open"): List<RemoteEscalation> = blocking {
        val json = call("GET", "clinical/doctor/escalations?status=$status", token, null)
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // sla_due_at, auto_escalated_at and read_at become null when absent, blank or the
            // literal string "null", because optString can return the text "null" for a JSON null.
            RemoteEscalation(
                escalation_id = o.optString("escalation_id"),
                encounter_id = o.optString("encounter_id"),
                subject_id = o.optString("subject_id"),
                rule_key = o.optString("rule_key"),
                severity = o.optString("severity"),
                detail = o.optString("detail"),
                status = o.optString("status"),
                created_at = o.optString("created_at"),
                slaDueAt = o.optString("sla_due_at").let { if (it.isBlank() || it == "null") null else it },
                overdue = o.optBoolean("overdue"),
                autoEscalatedAt = o.optString("auto_escalated_at").let { if (it.isBlank() || it == "null") null else it },
                reminderCount = o.optInt("reminder_count"),
            )
        }
    }

    fun resolveEscalation(token: String, id: String, note: String) = blocking {
        // A blank note still posts an empty body, so the resolve request is always sent.
        val body = JSONObject().apply { if (note.isNotBlank()) put("note", note) }
        call("POST", "clinical/doctor/escalations/$id/resolve", token, body)
        Unit
    }

    /** 医生已读：标记该会话为已读。 */
    fun markCareThreadRead(token: String, threadId: String) = blocking {
        // This sends an empty JSON object rather than a null body.
        call("POST", "clinical/doctor/care-threads/$threadId/read", token, JSONObject())
        Unit
    }

    internal fun parseCareMessage(m: JSONObject) = RemoteCareMessage(
        message_id = m.optString("message_id"),
        sender_role = m.optString("sender_role"),
        message_type = m.optString("message_type"),
        template_id = m.optString("template_id"),
        body = m.optString("body"),
        created_at = m.optString("created_at"),
        readAt = m.optString("read_at").let { if (it.isBlank() || it == "null") null else it },
    )

    fun careThreads(token: String, subjectId: String = ""): List<RemoteCareThread> = blocking {
        loadCareThreads(subjectId, this@RemoteClinicalApi, token)
    }

    /** 留痕未读总数。 */
    fun careUnread(token: String): Int = blocking {
        // A missing "total" reads as 0.
        call("GET", "clinical/doctor/care-unread", token, null).optInt("total")
    }

    /** 计划变更列表。 */
    fun planChanges(token: String, subjectId: String): List<RemotePlanChange> = blocking {
        val json = call(
            "GET",
            "clinical/doctor/plan-changes?subject_id=$subjectId",
            token,
            body = null,
        )
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // ack_at is null when absent, blank or "null", so callers can treat null as not
            // acknowledged. A missing version field reads as 0, and a missing changes array stays
            // null.
            RemotePlanChange(
                change_id = o.optString("change_id"),
                from_version = o.optInt("from_version"),
                to_version = o.optInt("to_version"),
                changes = o.optJSONArray("changes"),
                signed_by = o.optString("signed_by"),
                created_at = o.optString("created_at"),
                ack_at = o.optString("ack_at").let { if (it.isBlank() || it == "null") null else it },
            )
        }
    }

}
