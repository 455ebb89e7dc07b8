/*
 * Builds the signing request for an encounter and POSTs it, then parses the reply into a
 * SignResult. The body holds the expected version, the record draft, follow-up days and the
 * follow-up list. It also carries a prescription only when there are herb lines, and exam arrays
 * only when there is exam data. The reply must contain a record object; a missing prescription
 * object becomes a null prescription in the result.
 */
package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

internal fun RemoteClinicalApi.signRequest(
    encounterId: String,
    token: String,
    record: RecordDraft,
    rx: List<RxLine>,
    doses: Int,
    totalFen: Int,
    usage: String,
    validUntil: String?,
    expectedVersion: Int,
    followUpDays: Int,
    fourExam: List<FourExam>,
    hdeb: List<HdebDomain>,
    followUps: List<Pair<String, String>>,
): RemoteClinicalApi.SignResult {
    val recordJson = JSONObject().apply {
        put("chief_complaint", record.chiefComplaint)
        put("present_illness", record.presentIllness)
        put("four_exam", record.fourExam)
        put("syndrome", record.syndrome)
        put("treatment", record.treatment)
        put("formula", record.formula)
        put("advice", record.advice)
        put("follow_up", record.followUp)
        put("syndrome_analysis", record.syndromeAnalysis)
        put("formula_analysis", record.formulaAnalysis)
        put("nursing", record.nursing)
        put("outcome", record.outcome)
    }

    // No prescription is sent when there are no herb lines
    val prescriptionJson = if (rx.isNotEmpty()) {
        JSONObject().apply {
            put("items", JSONArray().apply {
                rx.forEach { line ->
                    put(JSONObject().apply {
                        put("name", line.name)
                        put("processing", line.processing)
                        put("dose", line.dose)
                        // Each line is sent in grams with the prescription-wide dose count and a
                        // zero amount; the price total goes only in the outer amount_fen.
                        put("unit", "g")
                        put("doses", doses)
                        put("usage", line.usage)
                        put("amount_fen", 0)
                    })
                }
            })
            put("doses", doses)
            put("amount_fen", totalFen)
            put("usage_text", usage)
            // A null or blank validity date leaves the key out entirely.
            if (!validUntil.isNullOrBlank()) put("valid_until", validUntil)
        }
    } else null

    val body = JSONObject().apply {
        put("expected_version", expectedVersion)
        put("record", recordJson)
        if (prescriptionJson != null) put("prescription", prescriptionJson)
        put("follow_up_days", followUpDays)
        // Always present, as an empty array when there are no follow-ups.
        put("follow_ups", JSONArray().apply {
            followUps.forEach { (title, method) ->
                put(JSONObject().apply {
                    put("title", title)
                    put("method", method)
                })
            }
        })
        // Both arrays are sent once either list has entries: with an empty fourExam and one hdeb
        // domain, a four_exam array still comes from examPayloadJson.
        if (fourExam.isNotEmpty() || hdeb.isNotEmpty()) {
            put("four_exam", examPayloadJson(fourExam, hdeb).getJSONArray("four_exam"))
            put("hdeb", examPayloadJson(fourExam, hdeb).getJSONArray("hdeb"))
        }
    }

    val response = call("POST", "clinical/doctor/encounters/$encounterId/sign", token, body, true)
    // A reply with no record object aborts signing with IllegalStateException, whose message says
    // the server returned no medical record.
    val recordJsonObj = response.optJSONObject("record")
        ?: throw IllegalStateException("服务端未返回医案")
    val prescriptionObj = response.optJSONObject("prescription")

    return RemoteClinicalApi.SignResult(
        parseRecord(recordJsonObj),
        prescriptionObj?.let { parseRx(it) },
    )
}
