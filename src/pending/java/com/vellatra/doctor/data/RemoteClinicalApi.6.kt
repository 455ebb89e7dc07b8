package com.vellatra.doctor.data

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fields are read with opt* getters, so a missing key becomes "", 0 or false instead of throwing.
 */
class RemoteClinicalApi {

    private fun parseCareNode(o: JSONObject): CareNode =
        CareNode(
            tier = opsTierOf(o.optString("tier")),
            name = o.optString("name"),
            area = o.optString("area"),
            role = o.optString("role"),
            capabilities = strings(o.optJSONArray("capabilities")),
            pay = o.optString("pay"),
            // Each entry of "today" is a two-element array; entries that are not arrays are skipped.
            today = (0 until (o.optJSONArray("today") ?: JSONArray()).length()).mapNotNull { i ->
                val pair = (o.optJSONArray("today") ?: JSONArray()).optJSONArray(i)
                // A pair shorter than two elements yields empty strings for the missing positions
                // rather than failing.
                pair?.let { p -> Pair(p.optString(0), p.optString(1)) }
            },
            contactPhone = o.optString("contact_phone"),
            address = o.optString("address"),
            mapUri = o.optString("map_uri"),
            orgId = o.optString("org_id"),
            staffRole = o.optString("staff_role"),
            familyRole = o.optString("family_role"),
        )

    fun opsSlots(token: String, orgId: String, date: String = ""): OpsSlotPlan =
        blocking {
            val query = buildString {
                append("clinical/doctor/ops/network/")
                // The org id is URL-encoded because it forms a path segment; URLEncoder encodes a
                // space as '+'.
                append(URLEncoder.encode(orgId, "UTF-8"))
                append("/slots")
                // A blank date adds no query parameter, so the plan's date is taken from the
                // response, not the argument.
                if (date.isNotBlank()) append("?date=").append(URLEncoder.encode(date, "UTF-8"))
            }
            val data = call("GET", query, token)
            OpsSlotPlan(
                date = data.optString("date"),
                items = parseArray(data.optJSONArray("items")) { item ->
                    OpsSlot(item.optString("time"), item.optInt("remaining"), item.optString("status"))
                },
                note = data.optString("note"),
            )
        }

    private fun parseSelectionItem(o: JSONObject): SelectionItem =
        SelectionItem(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = o.optString("kind"),
            category = o.optString("category"),
            method = o.optString("method"),
            domain = o.optString("domain"),
            evidence = o.optString("evidence"),
            price = o.optString("price"),
            reason = o.optString("reason"),
            caution = o.optString("caution"),
            gapKind = o.optString("gap_kind"),
            gap = o.optString("gap"),
            primary = o.optBoolean("primary"),
            alternativeOf = o.optString("alternative_of"),
            notChosenReason = o.optString("not_chosen_reason"),
            owned = o.optBoolean("owned"),
            noBuyAlternative = o.optString("no_buy_alternative"),
        )

    /**
     * "pipeline" is null when the object is absent; when it is present, any missing count becomes
     * 0.
     */
    private fun parseAiDevice(o: JSONObject): AiDevice =
        AiDevice(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = o.optString("kind"),
            status = o.optString("status"),
            capabilities = strings(o.optJSONArray("capabilities")),
            today = o.optString("today"),
            governance = o.optString("governance"),
            candidates = parseArray(o.optJSONArray("candidates")) { c ->
                AiCandidate(
                    id = c.optString("id"),
                    patientName = c.optString("patient_name"),
                    source = c.optString("source"),
                    summary = c.optString("summary"),
                    evidenceCount = c.optInt("evidence_count"),
                    status = c.optString("status"),
                    note = c.optString("note"),
                )
            },
            pipeline = o.optJSONObject("pipeline")?.let { p ->
                AiPipeline(p.optInt("collected"), p.optInt("drafted"),
                    p.optInt("pending_sign"), p.optInt("signed"), p.optInt("rwd"))
            },
        )

    /**
     * "availability" stays null when the key is absent or JSON null, so an unknown value is not
     * shown as 0; the other counts fall back to 0.
     */
    private fun parseDeviceQuality(o: JSONObject): OpsDeviceQuality =
        OpsDeviceQuality(
            sourceType = o.optString("source_type"),
            label = o.optString("label"),
            total = o.optInt("total"),
            qualified = o.optInt("qualified"),
            suspect = o.optInt("suspect"),
            availability = if (o.isNull("availability")) null else o.optInt("availability"),
            vendorDerived = o.optInt("vendor_derived"),
            lastAt = o.optString("last_at"),
            reasons = parseArray(o.optJSONArray("reasons")) {
                OpsQualityReason(it.optString("reason"), it.optInt("count"))
            },
        )

    private fun parseRwdInsight(o: JSONObject): RwdInsight =
        RwdInsight(
            id = o.optString("id"),
            label = o.optString("label"),
            value = o.optString("value"),
            detail = o.optString("detail"),
        )

    private fun parseRwdPattern(o: JSONObject): RwdPattern =
        RwdPattern(
            name = o.optString("name"),
            cases = o.optInt("cases"),
            response = o.optString("response"),
            method = o.optString("method"),
        )

    fun encounters(token: String, scope: String = "all"): List<RemoteEncounter> =
        blocking {
            val array = call("GET", "clinical/doctor/encounters?status=$scope", token, null, true)
                .optJSONArray("items") ?: JSONArray()
            (0 until array.length()).map { parseEncounter(array.getJSONObject(it)) }
        }

    fun trends(token: String): List<RemoteTrendPoint> =
        blocking {
            // A missing "items" array yields an empty list, but an entry that is not an object
            // makes getJSONObject throw and fails the whole call.
            val array = call("GET", "clinical/doctor/trends", token).optJSONArray("items") ?: JSONArray()
            (0 until array.length()).mapNotNull { index ->
                val item = array.getJSONObject(index)
                val day = item.optString("day")
                val sleep = item.optDouble("sleep_hours", Double.NaN)
                // A point is dropped when "day" is blank or "sleep_hours" is missing or not
                // numeric. NaN is the default so that a real 0.0 hours is kept rather than read as
                // absent.
                if (day.isBlank() || sleep.isNaN()) {
                    null
                } else {
                    // Missing awakenings or hrv become 0, indistinguishable from a measured 0.
                    // Sleep hours are narrowed to Float.
                    RemoteTrendPoint(
                        subjectId = item.optString("subject_id"),
                        day = day,
                        sleepHours = sleep.toFloat(),
                        awakenings = item.optInt("awakenings", 0),
                        hrv = item.optInt("hrv", 0),
                    )
                }
            }
        }

    fun records(token: String): List<RemoteRecord> =
        blocking {
            val array = call("GET", "clinical/doctor/records", token).optJSONArray("items") ?: JSONArray()
            (0 until array.length()).map { parseRecord(array.getJSONObject(it)) }
        }

}
