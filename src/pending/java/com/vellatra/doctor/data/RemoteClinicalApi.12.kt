package com.vellatra.doctor.data

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {
    /**
     * Only MODERN_TLS connection specs are allowed, so cleartext HTTP and older TLS setups cannot
     * connect. Connecting may take up to 8 s, and each read may wait up to 20 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
        .build()

    /**
     * org.json's optString turns a JSON null into the literal text "null", so the optional strings
     * drop both blank values and "null" and map them to Kotlin null.
     */
    private fun parseFollowUpTask(json: JSONObject): RemoteFollowUpTask = RemoteFollowUpTask(
        taskId = json.optString("task_id"),
        encounterId = json.optString("encounter_id"),
        subjectId = json.optString("subject_id"),
        subjectName = json.optString("subject_name").takeIf { it.isNotBlank() && it != "null" },
        title = json.optString("title"),
        method = json.optString("method"),
        dueDate = json.optString("due_date"),
        done = json.optBoolean("done"),
        version = json.optInt("version", 1).coerceAtLeast(1),
        doneAt = json.optString("done_at").takeIf { it.isNotBlank() && it != "null" },
        outcomeScore = if (json.has("outcome_score") && !json.isNull("outcome_score")) json.optInt("outcome_score") else null,
        redFlag = json.optBoolean("red_flag"),
        adverseReaction = json.optBoolean("adverse_reaction"),
        reportedAt = json.optString("reported_at").takeIf { it.isNotBlank() && it != "null" },
    )

    private fun parseAttachment(json: JSONObject): RemoteAttachment = RemoteAttachment(
        attachmentId = json.optString("attachment_id"),
        encounterId = json.optString("encounter_id"),
        fileName = json.optString("file_name"),
        mime = json.optString("mime"),
        size = json.optInt("size"),
        createdAt = json.optString("created_at"),
    )

    fun downloadAttachment(token: String, attachmentId: String): ByteArray = blocking {
        val req = Request.Builder()
            .url(endpoint("clinical/doctor/attachments/$attachmentId/file"))
            .header("Authorization", "Bearer $token")
            .get().build()
        // use closes the response on every path, including the two throws.
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                // Any non-2xx status throws with the code in the message, so callers never receive
                // an error page as file bytes.
                throw IllegalStateException("附件下载失败（HTTP ${response.code}）")
            }
            // The whole file is read into memory, and a missing body counts as a failure rather
            // than returning empty bytes.
            response.body?.bytes() ?: throw IllegalStateException("附件内容为空")
        }
    }

    private fun parseExam(json: JSONObject): RemoteExam {
        // Missing arrays parse as empty lists.
        val fourExamArray = json.optJSONArray("four_exam") ?: JSONArray()
        val hdebArray = json.optJSONArray("hdeb") ?: JSONArray()
        return RemoteExam(
            encounterId = json.optString("encounter_id"),
            fourExam = (0 until fourExamArray.length()).map {
                // getJSONObject throws if an element is not an object, so one bad entry fails the
                // whole exam. The list parsers below skip such entries instead.
                fourExamArray.getJSONObject(it).let { obj ->
                    RemoteExamFour(
                        kind = obj.optString("kind"),
                        findings = strings(obj.optJSONArray("findings")),
                        qualityTone = obj.optString("quality_tone", "ok"),
                        source = obj.optString("source", "医师采集"),
                        capturedAt = obj.optString("captured_at"),
                    )
                }
            },
            hdeb = (0 until hdebArray.length()).map {
                hdebArray.getJSONObject(it).let { obj ->
                    RemoteExamHdeb(
                        domain = obj.optString("domain"),
                        label = obj.optString("label"),
                        value = obj.optString("value"),
                        available = obj.optBoolean("available", true),
                    )
                }
            },
            savedAt = json.optString("saved_at").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    fun sign(
        token: String,
        encounterId: String,
        expectedVersion: Int,
        draft: RecordDraft,
        rxItems: List<RxLine>,
        rxAmountFen: Int,
        rxDoses: Int,
        usageText: String,
        validUntil: String?,
        followUpDays: Int = 7,
        followUps: List<Pair<String, String>> = emptyList(),
        fourExam: List<FourExam> = emptyList(),
        hdeb: List<HdebDomain> = emptyList(),
    ): SignResult = blocking {
        signRecord(
            token, encounterId, expectedVersion, draft, rxItems,
            rxAmountFen, rxDoses, usageText, validUntil, followUpDays, followUps, fourExam, hdeb,
        )
    }

    fun tcmFormulas(token: String): List<RemoteFormulaSource> = blocking {
        val json = call("GET", "clinical/doctor/tcm/formulas", token)
        // A missing items array yields an empty list, and non-object entries are skipped.
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val f = arr.optJSONObject(i) ?: return@mapNotNull null
            RemoteFormulaSource(
                formulaId = f.optString("formulaId"),
                name = f.optString("name"),
                source = f.optString("source"),
                compiler = f.optString("compiler"),
                authorizationScope = f.optString("authorizationScope"),
                usageBoundary = f.optString("usageBoundary"),
                usableForPrescription = f.optBoolean("usableForPrescription", false),
            )
        }
    }

    fun hospitalReports(token: String, subjectId: String): List<RemoteHospitalReport> = blocking {
        val json = call("GET", "clinical/doctor/his/patients/$subjectId/reports", token)
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).mapNotNull { i ->
            val r = arr.optJSONObject(i) ?: return@mapNotNull null
            RemoteHospitalReport(
                reportId = r.optString("reportId"),
                orgId = r.optString("orgId"),
                title = r.optString("title"),
                reportType = r.optString("reportType"),
                reportedAt = r.optString("reportedAt"),
                physician = r.optString("physician"),
            )
        }
    }

    fun saveStructuredFourExam(token: String, encounterId: String, exam: StructuredFourExam): Boolean = blocking {
        saveStructuredFourExamRecord(token, encounterId, exam)
    }

    fun structuredFourExam(token: String, encounterId: String): StructuredFourExam? = blocking {
        val json = call("GET", "clinical/doctor/tcm/encounters/$encounterId/four-exam", token)
        // An empty response or a missing examId means no four-exam has been recorded yet.
        if (json.length() == 0 || json.isNull("examId")) return@blocking null
        // An absent tenQuestions object yields an empty map. Every value is read as a string.
        val tenQuestions = json.optJSONObject("tenQuestions")
        val tenMap = mutableMapOf<String, String>()
        if (tenQuestions != null) {
            val keys = tenQuestions.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                tenMap[k] = tenQuestions.optString(k)
            }
        }
        StructuredFourExam(
            tongueBody = json.optString("tongueBody"),
            tongueCoating = json.optString("tongueCoating"),
            sublingual = json.optString("sublingual"),
            pulsePosition = json.optString("pulsePosition"),
            pulseRate = json.optString("pulseRate"),
            pulseShape = json.optString("pulseShape"),
            complexion = json.optString("complexion"),
            tenQuestions = tenMap,
            unevaluated = json.optBoolean("unevaluated", false),
            consistencyNote = json.optString("consistencyNote"),
        )
    }
}
