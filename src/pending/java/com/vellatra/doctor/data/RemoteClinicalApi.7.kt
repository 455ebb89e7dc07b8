package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

// Clinical API calls for prescriptions, compliance flags, encounter acceptance, review and pricing queues,
// and Rx orders.
// Members used here but declared elsewhere in this class:
//   fun call(method: String, path: String, token: String, body: JSONObject? = null, clinicalV2: Boolean = false): JSONObject
//   private fun <T> blocking(block: suspend () -> T): T
//   fun parseRx(json: JSONObject): RemoteRx
class RemoteClinicalApi {

    // ── 处方 / 合规 ──────────────────────────────────────────

    fun prescriptions(token: String): List<RemoteRx> = blocking {
        // A response without an items array yields an empty list, not an error.
        val items = call("GET", "clinical/doctor/prescriptions", token).optJSONArray("items") ?: JSONArray()
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    // Missing flags default to enabled.
    private fun parseCompliance(data: JSONObject): ComplianceFlags =
        ComplianceFlags(data.optBoolean("internet_hospital", true), data.optBoolean("online_prescription", true),
            data.optBoolean("third_party_drug_platform", true), data.optBoolean("cross_border_platform", true),
            data.optBoolean("privacy_computing", true))
    fun compliance(token: String): ComplianceFlags = blocking {
        parseCompliance(call("GET", "clinical/doctor/admin/compliance", token))
    }
    fun updateCompliance(token: String, flags: ComplianceFlags, reason: String): ComplianceFlags = blocking {
        // The reason goes in the same body as the five flags.
        val body = JSONObject().put("internet_hospital", flags.internetHospital)
            .put("online_prescription", flags.onlinePrescription)
            .put("third_party_drug_platform", flags.thirdPartyDrugPlatform)
            .put("cross_border_platform", flags.crossBorderPlatform)
            .put("privacy_computing", flags.privacyComputing).put("reason", reason)
        // This write passes clinicalV2 = true, while the compliance read does not. The response is
        // parsed with the same enabled-by-default rule.
        parseCompliance(call("PUT", "clinical/doctor/admin/compliance", token, body, true))
    }

    // ── 接诊 / 审方 / 药师配药 ───────────────────────────────

    fun accept(token: String, encounterId: String, expectedVersion: Int) = blocking {
        // The trailing Unit makes this return nothing instead of the response JSONObject.
        call("POST", "clinical/doctor/encounters/$encounterId/accept", token,
            JSONObject().put("expected_version", expectedVersion), true); Unit
    }
    fun reviewQueue(token: String): List<RemoteRx> = blocking {
        val items = call("GET", "clinical/doctor/review-queue", token).optJSONArray("items") ?: JSONArray()
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    fun pricingQueue(token: String): List<RemoteRx> = blocking {
        val items = call("GET", "clinical/doctor/pricing-queue", token).optJSONArray("items") ?: JSONArray()
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    fun review(token: String, prescriptionId: String, decision: String, note: String, amountFen: Int = 0): RemoteRx = blocking {
        val body = JSONObject().put("decision", decision)
        // A blank note is left out rather than sent as an empty string.
        if (note.isNotBlank()) body.put("note", note)
        // Only a positive amount is sent, so the default of 0 leaves amount_fen out of the request
        // entirely.
        if (amountFen > 0) body.put("amount_fen", amountFen)
        parseRx(call("POST", "clinical/doctor/prescriptions/$prescriptionId/review", token, body))
    }
    fun rxOrders(token: String, status: String? = null): List<RemoteRxOrder> = blocking {
        // A null status requests the unfiltered order list.
        val path = if (status != null) "clinical/doctor/rx-orders?status=$status" else "clinical/doctor/rx-orders"
        val items = call("GET", path, token).optJSONArray("items") ?: JSONArray()
        List(items.length()) { parseRxOrder(items.getJSONObject(it)) }
    }
    fun advanceOrder(token: String, orderId: String, status: String, note: String): RemoteRxOrder = blocking {
        val body = JSONObject().put("status", status)
        if (note.isNotBlank()) body.put("note", note)
        parseRxOrder(call("POST", "clinical/doctor/rx-orders/$orderId/status", token, body))
    }
    /**
     * JSON null comes back from optString as the text "null", so both that and blank notes become
     * Kotlin null.
     */
    private fun parseRxOrder(json: JSONObject): RemoteRxOrder = RemoteRxOrder(
        orderId = json.optString("order_id"), prescriptionId = json.optString("prescription_id"),
        subjectId = json.optString("subject_id"), addressText = json.optString("address_text"),
        status = json.optString("status"),
        note = json.optString("note").takeIf { it.isNotBlank() && it != "null" },
        createdAt = json.optString("created_at"), updatedAt = json.optString("updated_at"))

}
