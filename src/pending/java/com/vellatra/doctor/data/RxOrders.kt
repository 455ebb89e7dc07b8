package com.vellatra.doctor.data

import org.json.JSONArray

internal suspend fun RemoteClinicalApi.rxOrders(status: String?, token: String): List<RemoteClinicalApi.RemoteRxOrder> =
    blockingWithTimeout {
        // A null or blank status omits the query. A missing items array gives an empty list.
        val q = if (status.isNullOrBlank()) "" else "?status=$status"
        val arr = call("GET", "clinical/doctor/rx-orders$q", token).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i -> parseRxOrder(arr.getJSONObject(i)) }
    }
