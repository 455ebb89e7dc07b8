/*
 * Builds the JSON body for a structured four-exam and sends it by PUT to that encounter's
 * four-exam endpoint with the given token. The ten-question answers go in as one nested object,
 * and every other field is copied across unchanged.
 */
package com.vellatra.doctor.data

import org.json.JSONObject

internal fun RemoteClinicalApi.saveStructuredFourExamRequest(
    exam: RemoteClinicalApi.StructuredFourExam,
    encounterId: String,
    token: String,
): Boolean {
    // Only answered questions are sent
    val tenQuestions = JSONObject().also { json ->
        exam.tenQuestions.forEach { (k, v) -> if (v.isNotBlank()) json.put(k, v) }
    }
    val body = JSONObject().apply {
        put("tongue_body", exam.tongueBody)
        put("tongue_coating", exam.tongueCoating)
        put("sublingual", exam.sublingual)
        put("pulse_position", exam.pulsePosition)
        put("pulse_rate", exam.pulseRate)
        put("pulse_shape", exam.pulseShape)
        put("complexion", exam.complexion)
        put("ten_questions", tenQuestions)
        put("unevaluated", exam.unevaluated)
        put("consistency_note", exam.consistencyNote)
    }
    call("PUT", "clinical/doctor/tcm/encounters/$encounterId/four-exam", token, body)
    // The reply from call is not read: true comes back whenever call returns without throwing, so
    // a caller cannot tell anything more from the result.
    return true
}
