package com.vellatra.doctor.data

import org.json.JSONObject

internal suspend fun RemoteClinicalApi.reviewHypothesis(
        subjectId: String,
        token: String,
        hypothesisId: String,
        status: String,
        note: String,
    ): InstrumentHypothesisReview = blockingWithTimeout {
        val body = JSONObject().put("status", status)
        // A blank note is left out of the body rather than sent as empty text.
        if (note.isNotBlank()) body.put("note", note)
        val o = call(
            "PATCH",
            "clinical/doctor/ops/patients/$subjectId/hypotheses/$hypothesisId",
            token,
            body,
        )
        // Fields missing from the response become empty strings through optString.
        InstrumentHypothesisReview(
            hypothesisId = o.optString("hypothesis_id"),
            status = o.optString("status"),
            reviewNote = o.optString("note"),
            reviewedAt = o.optString("reviewed_at"),
        )
    }
