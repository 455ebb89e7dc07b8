package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the RemoteClinicalApi class. It holds the doctor login, profile,
// operations and herbal-tea job requests. The call, blocking and parsing helpers and the nested
// result types are declared in the other parts of the class.
//
// Members used here, declared in other parts:
//   private fun call(method: String, path: String, token: String?, body: JSONObject? = ..., flag: Boolean = ...): JSONObject
//   private fun <T> blocking(block: suspend () -> T): T
//   private fun parseTeaJob(o: JSONObject): RemoteTeaJob
//   private fun parseOpsOverview(o: JSONObject): OpsOverview
//   private fun parseOpsProfile(o: JSONObject): OpsProfile
//   private fun parseInstrument(o: JSONObject): InstrumentProjection
//   private fun parseCareNode(o: JSONObject): CareNode
//   private fun parseSelectionItem(o: JSONObject): SelectionItem
//   class LoginResult, class RemoteMe, class RemoteTeaJob
class RemoteClinicalApi {
    fun login(phone: String, password: String): LoginResult = blocking {
        // No token is passed because login is the call that obtains one.
        val resp = call("POST", "clinical/doctor/login", null, JSONObject().put("phone", phone).put("password", password))
        // A response without a "doctor" object falls back to an empty one, so every field reads as
        // "" except phone, which keeps the number the doctor entered.
        val doctor = resp.optJSONObject("doctor") ?: JSONObject()
        LoginResult(
            token = resp.optString("token"),
            doctorId = doctor.optString("doctor_id"),
            name = doctor.optString("name"),
            phone = doctor.optString("phone", phone),
            org = doctor.optString("org"),
            role = doctor.optString("role"),
            certNo = doctor.optString("cert_no"),
        )
    }

    fun me(token: String): RemoteMe = blocking {
        val o = call("GET", "clinical/doctor/me", token)
        // Keys here are camelCase, such as "certNo", while login reads "cert_no".
        RemoteMe(
            name = o.optString("name"),
            org = o.optString("org"),
            role = o.optString("role"),
            dept = o.optString("dept"),
            title = o.optString("title"),
            certNo = o.optString("certNo"),
        )
    }

    fun opsOverview(token: String): OpsOverview = blocking {
        parseOpsOverview(call("GET", "clinical/doctor/ops/overview", token))
    }

    fun opsPatients(token: String): List<OpsProfile> = blocking {
        val arr = call("GET", "clinical/doctor/ops/patients", token).optJSONArray("items") ?: JSONArray()
        // A missing "items" array gives an empty list, but any element that is not an object makes
        // getJSONObject throw and fails the whole call.
        buildList { for (i in 0 until arr.length()) add(parseOpsProfile(arr.getJSONObject(i))) }
    }

    fun instrument(token: String, subjectId: String): InstrumentProjection = blocking {
        parseInstrument(call("GET", "clinical/doctor/ops/patients/$subjectId/instrument", token))
    }

    fun reviewHypothesis(
        token: String,
        subjectId: String,
        hypothesisId: String,
        status: String,
        note: String = "",
    ): InstrumentHypothesisReview = blocking {
        // An empty note is still sent, so the "note" key is always present in the body.
        val o = call(
            "PATCH",
            "clinical/doctor/ops/patients/$subjectId/instrument/hypotheses/$hypothesisId",
            token,
            JSONObject().put("status", status).put("note", note),
        )
        // Absent timestamps read as 0 through optLong, and absent text fields read as "".
        InstrumentHypothesisReview(
            id = o.optString("id"),
            target = o.optString("target"),
            label = o.optString("label"),
            reviewStatus = o.optString("reviewStatus"),
            reviewNote = o.optString("reviewNote"),
            reviewBy = o.optString("reviewBy"),
            reviewedAt = o.optLong("reviewedAt"),
            submittedAt = o.optLong("submittedAt"),
        )
    }

    fun opsNetwork(token: String): List<CareNode> = blocking {
        val arr = call("GET", "clinical/doctor/ops/network", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseCareNode(arr.getJSONObject(i))) }
    }

    fun opsSelection(token: String): List<SelectionItem> = blocking {
        val arr = call("GET", "clinical/doctor/ops/selection", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseSelectionItem(arr.getJSONObject(i))) }
    }

    fun teaJobs(token: String): List<RemoteTeaJob> = blocking {
        val arr = call("GET", "clinical/doctor/herbal-tea/jobs", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseTeaJob(arr.getJSONObject(i))) }
    }

    fun advanceTeaJob(token: String, jobId: String): RemoteTeaJob = blocking {
        // The body carries only the action "advance", and the job is re-parsed from the response.
        parseTeaJob(call("PATCH", "clinical/doctor/herbal-tea/jobs/$jobId", token, JSONObject().put("action", "advance")))
    }

}
