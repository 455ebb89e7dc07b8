package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the class RemoteClinicalApi. It holds the prescription verification
// call, the record amendment call, the parsers that turn server JSON into records and prescriptions,
// and two value classes for capture submissions and compliance flags.
// Members used here that are declared elsewhere in the class:
//   fun call(method: String, path: String, token: String, body: JSONObject? = null, flag: Boolean = false): JSONObject
//   private fun <T> blocking(block: suspend () -> T): T
//   class RemoteRecord
//   class RemoteRx
//   class RemoteRxItem
//   class RxSignature
class RemoteClinicalApi {
    /**
     * idempotent is false unless the caller sets it.
     */
    data class CaptureSubmission(
        val submissionId: String,
        val payloadHash: String,
        val submittedAt: String,
        val doneCount: Int,
        val blockedCount: Int,
        val idempotent: Boolean = false,
    )

    /** 查询处方签名验真结果；空串或字符串 "null" 视为缺省。 */
    fun verifyPrescription(token: String, prescriptionId: String): RxSignature =
        blocking {
            val j = call("GET", "clinical/doctor/prescriptions/$prescriptionId/verify", token)
            /**
             * Android's org.json optString yields the text "null" for a JSON null, so blank and
             * "null" both map to a Kotlin null here. A missing "verified" counts as false.
             */
            RxSignature(
                verified = j.optBoolean("verified", false),
                reason = j.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                signerId = j.optString("signerId").takeIf { it.isNotBlank() && it != "null" },
                certSerial = j.optString("certSerial").takeIf { it.isNotBlank() && it != "null" },
                signedAt = j.optString("signedAt").takeIf { it.isNotBlank() && it != "null" },
                reviewStatus = j.optString("reviewStatus").takeIf { it.isNotBlank() && it != "null" },
            )
        }

    /**
     * 病历修订：提交修订原因、期望版本与修订后的病历内容，返回服务端返回的病历。
     */
    fun amend(
        token: String,
        recordId: String,
        draft: RecordDraft,
        reason: String,
        expectedVersion: Int,
    ): RemoteRecord =
        blocking {
            val j = call(
                "POST", "clinical/doctor/records/$recordId/amend", token,
                JSONObject().apply {
                    put("reason", reason)
                    put("expected_version", expectedVersion)
                    // These snake_case keys match the ones parseRecord reads, so the amended
                    // record can round-trip through the same names.
                    put("record", JSONObject().apply {
                        put("chief_complaint", draft.chiefComplaint)
                        put("present_illness", draft.presentIllness)
                        put("four_exam", draft.fourExam)
                        put("syndrome", draft.syndrome)
                        put("treatment", draft.treatment)
                        put("formula", draft.formula)
                        put("advice", draft.advice)
                        put("follow_up", draft.followUp)
                        put("syndrome_analysis", draft.syndromeAnalysis)
                        put("formula_analysis", draft.formulaAnalysis)
                        put("nursing", draft.nursing)
                        put("outcome", draft.outcome)
                    })
                },
            )
            // The server response, not the submitted draft, becomes the returned record. Its
            // version may differ from expectedVersion.
            parseRecord(j)
        }

    /**
     * Every flag defaults to true, so ComplianceFlags() with no arguments enables every
     * capability.
     */
    data class ComplianceFlags(
        val internetHospital: Boolean = true,
        val onlinePrescription: Boolean = true,
        val thirdPartyDrugPlatform: Boolean = true,
        val crossBorderPlatform: Boolean = true,
        val privacyComputing: Boolean = true,
    )

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) {
            emptyList()
        } else {
            // Blank entries are dropped, so the result can be shorter than the array. For example,
            // ["a", "", "b"] gives [a, b]. A null array gives an empty list.
            buildList { for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
        }

    // ---- JSON 解析（snake 键） ----

    private fun parseRecord(j: JSONObject) = RemoteRecord(
        recordId = j.optString("record_id"),
        encounterId = j.optString("encounter_id"),
        subjectId = j.optString("subject_id").takeIf { it.isNotBlank() && it != "null" },
        subjectName = j.optString("subject_name").takeIf { it.isNotBlank() && it != "null" },
        doctorName = j.optString("doctor_name"),
        org = j.optString("org"),
        version = j.optInt("version", 1),
        chiefComplaint = j.optString("chief_complaint"),
        presentIllness = j.optString("present_illness"),
        fourExam = j.optString("four_exam"),
        syndrome = j.optString("syndrome"),
        treatment = j.optString("treatment"),
        formula = j.optString("formula"),
        advice = j.optString("advice"),
        followUp = j.optString("follow_up"),
        syndromeAnalysis = j.optString("syndrome_analysis"),
        formulaAnalysis = j.optString("formula_analysis"),
        nursing = j.optString("nursing"),
        outcome = j.optString("outcome"),
        signedAt = j.optString("signed_at"),
    )

    private fun parseRx(j: JSONObject): RemoteRx {
        // A missing or non-array "items" gives an empty item list rather than failing.
        // getJSONObject throws JSONException if any element is not an object, so one bad item
        // fails the whole prescription.
        val arr = j.optJSONArray("items") ?: JSONArray()
        return RemoteRx(
            prescriptionId = j.optString("prescription_id"),
            encounterId = j.optString("encounter_id"),
            subjectId = j.optString("subject_id").takeIf { it.isNotBlank() && it != "null" },
            subjectName = j.optString("subject_name").takeIf { it.isNotBlank() && it != "null" },
            doctorName = j.optString("doctor_name"),
            amountFen = j.optInt("amount_fen"),
            doses = j.optInt("doses"),
            status = j.optString("status"),
            reviewStatus = j.optString("review_status"),
            items = List(arr.length()) { i ->
                arr.getJSONObject(i).let {
                    // Missing item fields become empty strings, and a missing amount_fen becomes
                    // 0.
                    RemoteRxItem(
                        it.optString("name"), it.optString("processing"),
                        it.optString("dose"), it.optString("usage"), it.optInt("amount_fen"),
                    )
                }
            },
            reviewNote = j.optString("review_note").takeIf { it.isNotBlank() && it != "null" },
            issuedAt = j.optString("issued_at"),
        )
    }
}
