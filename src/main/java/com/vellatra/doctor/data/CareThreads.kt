/*
 * Fetches a doctor's care threads with a GET call inside the 25-second IO timeout. Each JSON item
 * becomes a RemoteCareThread, and its messages are parsed with parseCareMessage.
 */
package com.vellatra.doctor.data

import org.json.JSONArray

internal suspend fun RemoteClinicalApi.loadCareThreads(subjectId: String, token: String): List<RemoteClinicalApi.RemoteCareThread> =
    blockingWithTimeout {
        // A blank subjectId leaves out the query parameter rather than sending an empty
        // subject_id.
        val path = if (subjectId.isBlank()) {
            "clinical/doctor/care-threads"
        } else {
            "clinical/doctor/care-threads?subject_id=$subjectId"
        }
        // A response without an items array gives an empty list.
        val arr = call("GET", path, token).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val msgs = o.optJSONArray("messages") ?: JSONArray()
            // A missing messages array gives no messages, and lastMessageAt is null when it is
            // blank or the text null.
            RemoteClinicalApi.RemoteCareThread(
                threadId = o.optString("thread_id"),
                encounterId = o.optString("encounter_id"),
                subjectId = o.optString("subject_id"),
                unreadCount = o.optInt("unread_count"),
                lastMessageAt = o.optString("last_message_at").takeIf { it.isNotBlank() && it != "null" },
                messages = (0 until msgs.length()).map { j -> parseCareMessage(msgs.getJSONObject(j)) },
            )
        }
    }
