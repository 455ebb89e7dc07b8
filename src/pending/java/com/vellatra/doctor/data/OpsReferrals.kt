package com.vellatra.doctor.data

import java.net.URLEncoder
import org.json.JSONArray

internal suspend fun RemoteClinicalApi.opsReferrals(subjectId: String, token: String): List<OpsReferral> =
    blockingWithTimeout {
        // A blank subject sends no filter. Any other value is URL-encoded first.
        val q = if (subjectId.isBlank()) "" else "?subject_id=${URLEncoder.encode(subjectId, "UTF-8")}"
        val arr = call("GET", "clinical/doctor/ops/referrals$q", token, cached = true).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // These arguments are positional, so they must follow OpsReferral's constructor order.
            OpsReferral(
                o.optString("referral_id"),
                o.optString("from_tier"),
                o.optString("to_tier"),
                o.optString("reason"),
                o.optString("status"),
                o.optString("created_at"),
            )
        }
    }
