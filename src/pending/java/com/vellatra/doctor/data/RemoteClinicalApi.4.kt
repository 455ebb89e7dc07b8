package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {

    private fun parseOpsOverview(o: JSONObject): OpsOverview {
        val intel = o.optJSONArray("intel") ?: JSONArray()
        val stageJson = o.optJSONObject("stage_counts")
        return OpsOverview(
            dateIso = o.optString("date"),
            intel = (0 until intel.length()).map { parseOpsIntel(intel.getJSONObject(it)) },
            waiting = o.optInt("waiting"),
            consulting = o.optInt("consulting"),
            signed = o.optInt("signed"),
            followUps = o.optInt("follow_ups"),
            pendingRx = o.optInt("pending_rx"),
            consults = o.optInt("consults"),
            stageCounts = OpsStage.values().associateWith { stageJson?.optInt(it.label, 0) ?: 0 },
        )
    }

    /**
     * Absent fields become empty strings rather than null.
     */
    private fun parseOpsIntel(o: JSONObject): OpsIntel = OpsIntel(
        id = o.optString("id"),
        patientId = o.optString("patient_id"),
        patientName = o.optString("patient_name"),
        layer = o.optString("layer"),
        title = o.optString("title"),
        detail = o.optString("detail"),
        tone = o.optString("tone"),
        action = o.optString("action"),
    )

    /**
     * Each section is optional. A missing array gives an empty list, a missing overview gives
     * null, and rwd insights and patterns are read from the nested "rwd" object.
     */
    fun parseSnapshot(raw: JSONObject): OpsBundle {
        val rwd = raw.optJSONObject("rwd")
        return OpsBundle(
            overview = raw.optJSONObject("overview")?.let { parseOpsOverview(it) },
            profiles = parseArray(raw.optJSONArray("profiles")) { parseOpsProfile(it) },
            network = parseArray(raw.optJSONArray("network")) { parseCareNode(it) },
            selection = parseArray(raw.optJSONArray("selection")) { parseSelectionItem(it) },
            packages = parseArray(raw.optJSONArray("packages")) { parseOpsPackage(it) },
            devices = parseArray(raw.optJSONArray("devices")) { parseAiDevice(it) },
            rwdInsights = parseArray(rwd?.optJSONArray("insights")) { parseRwdInsight(it) },
            rwdPatterns = parseArray(rwd?.optJSONArray("patterns")) { parseRwdPattern(it) },
            deviceQuality = parseArray(raw.optJSONArray("device_quality")) { parseDeviceQuality(it) },
            savedAtIso = raw.optString("saved_at").takeIf { it.isNotBlank() },
        )
    }

    /**
     * A null array gives an empty list. getJSONObject throws if any element is not an object, so
     * one malformed entry fails the whole parse.
     */
    private fun <T> parseArray(a: JSONArray?, p: (JSONObject) -> T): List<T> =
        if (a == null) emptyList() else (0 until a.length()).map { p(a.getJSONObject(it)) }

    private fun parseOpsPackage(o: JSONObject): OpsPackage {
        val components = o.optJSONArray("components") ?: JSONArray()
        return OpsPackage(
            id = o.optString("id"),
            name = o.optString("name"),
            tier = o.optString("tier"),
            fit = o.optString("fit"),
            price = o.optString("price"),
            benefit = o.optString("benefit"),
            components = (0 until components.length()).map { index ->
                val item = components.getJSONObject(index)
                // optBoolean defaults to false, so an absent required or owned flag reads as not
                // required or not owned.
                OpsPackageComponent(
                    name = item.optString("name"),
                    kind = item.optString("kind"),
                    method = item.optString("method"),
                    domain = item.optString("domain"),
                    required = item.optBoolean("required"),
                    reason = item.optString("reason"),
                    gap = item.optString("gap"),
                    evidence = item.optString("evidence"),
                    owned = item.optBoolean("owned"),
                    noBuyAlternative = item.optString("no_buy_alternative"),
                )
            },
            burden = o.optString("burden"),
            sharedComponents = strings(o.optJSONArray("shared_components")),
        )
    }

    /**
     * A missing insights or patterns array yields an empty list for that half of the pair.
     */
    fun opsRwdSummary(token: String): Pair<List<RwdInsight>, List<RwdPattern>> = blocking {
        val raw = call("GET", "clinical/doctor/ops/rwd-summary", token, null)
        val insightsArray = raw.optJSONArray("insights") ?: JSONArray()
        val patternsArray = raw.optJSONArray("patterns") ?: JSONArray()
        val insights = (0 until insightsArray.length()).map { parseRwdInsight(insightsArray.getJSONObject(it)) }
        val patterns = (0 until patternsArray.length()).map { parseRwdPattern(patternsArray.getJSONObject(it)) }
        insights to patterns
    }

    fun createReferral(
        token: String, subjectId: String, encounterId: String, expectedVersion: Int,
        fromTier: String, toTier: String, reason: String, note: String = "",
    ): String = blocking {
        val body = org.json.JSONObject().apply {
            put("subject_id", subjectId)
            put("encounter_id", encounterId)
            put("expected_version", expectedVersion)
            put("from_tier", fromTier)
            put("to_tier", toTier)
            put("reason", reason)
            put("note", note)
        }
        val resp = call("POST", "clinical/doctor/ops/referrals", token, body, clinicalV2 = true)
        // The result is "" when the response carries no referral_id.
        resp.optString("referral_id")
    }

    fun opsReferrals(token: String, subjectId: String): List<OpsReferral> = blocking {
        // The subject id is percent-encoded so characters such as '&' or '=' cannot break the
        // query string. A space becomes '+'.
        val raw = call("GET", "clinical/doctor/ops/referrals?subject_id=${java.net.URLEncoder.encode(subjectId, "UTF-8")}", token, null, clinicalV2 = true)
        val arr = raw.optJSONArray("referrals") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            OpsReferral(
                id = o.optString("id"),
                fromTier = o.optString("from_tier"),
                toTier = o.optString("to_tier"),
                status = o.optString("status"),
                toName = o.optString("to_name") ?: "",
                reason = o.optString("reason") ?: ""
            )
        }
    }

    // Unknown labels fall back to a default value.
    private fun opsStageOf(label: String) = OpsStage.values().firstOrNull { it.label == label } ?: OpsStage.PREPARE
    private fun opsRiskOf(label: String) = OpsRisk.values().firstOrNull { it.label == label } ?: OpsRisk.WATCH
    private fun opsTierOf(label: String) = OpsTier.values().firstOrNull { it.label == label } ?: OpsTier.COMMUNITY
    private fun opsAutonomyOf(label: String) = OpsAutonomy.values().firstOrNull { it.label == label } ?: OpsAutonomy.Reminded
}
