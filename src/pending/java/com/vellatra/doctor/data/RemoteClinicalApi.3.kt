package com.vellatra.doctor.data

import org.json.JSONArray
import org.json.JSONObject

class RemoteClinicalApi {

    /** 驳回草茶任务并附上原因；返回更新后的任务。 */
    fun rejectTeaJob(token: String, jobId: String, reason: String): RemoteTeaJob = blocking {
        // jobId goes into the path as given, without URL encoding.
        parseTeaJob(call("PATCH", "clinical/doctor/herbal-tea/jobs/$jobId", token, JSONObject()
            .put("action", "reject").put("reason", reason)))
    }

    /**
     * Missing fields become "" or 0. fulfill falls back to "decoction" and status to
     * "pending_review".
     */
    private fun parseTeaJob(o: JSONObject) = RemoteTeaJob(
        jobId = o.optString("job_id"),
        subjectId = o.optString("subject_id"),
        skuId = o.optString("sku_id"),
        skuName = o.optString("sku_name"),
        fulfill = o.optString("fulfill", "decoction"),
        snapshot = o.optString("snapshot"),
        priceFen = o.optInt("price_fen"),
        status = o.optString("status", "pending_review"),
        rejectReason = o.optString("reject_reason"),
        operator = o.optString("operator"),
        createdAt = o.optString("created_at"),
    )

    /** AI 设备列表。 */
    fun opsDevices(token: String): List<AiDevice> = blocking {
        // A response without "items" yields an empty list.
        val items = call("GET", "clinical/doctor/ops/devices", token).optJSONArray("items") ?: JSONArray()
        (0 until items.length()).map { parseAiDevice(items.getJSONObject(it)) }
    }

    /** 设备质量列表。 */
    fun opsDeviceQuality(token: String): List<OpsDeviceQuality> = blocking {
        parseArray(call("GET", "clinical/doctor/ops/device-quality", token).optJSONArray("items") ?: JSONArray(), ::parseDeviceQuality)
    }

    /** 真实世界数据摘要：洞察与模式，可按方法、结局、疾病筛选（空值不筛选）。 */
    fun opsRwd(token: String, days: Int, method: String = "", outcome: String = "",
               disease: String = ""): Pair<List<RwdInsight>, List<RwdPattern>> = blocking {
        val q = buildString {
            append("clinical/doctor/ops/rwd-summary?days=").append(days)
            // Blank values add no parameter. Other values are form-encoded as UTF-8, e.g. disease
            // "a b" becomes "&disease=a+b".
            listOf("method" to method, "outcome" to outcome, "disease" to disease).forEach { (k, v) ->
                if (v.isNotBlank()) append('&').append(k).append('=')
                    .append(java.net.URLEncoder.encode(v, "UTF-8"))
            }
        }
        val o = call("GET", q, token)
        parseArray(o.optJSONArray("insights"), ::parseRwdInsight) to
                parseArray(o.optJSONArray("patterns"), ::parseRwdPattern)
    }

    /** 医生所属机构清单。 */
    fun doctorOrgs(token: String): List<DoctorOrg> = blocking {
        parseArray(call("GET", "clinical/doctor/orgs", token).optJSONArray("items") ?: JSONArray()) { o ->
            DoctorOrg(
                orgId = o.optString("org_id"), name = o.optString("name"),
                tier = o.optString("tier"), area = o.optString("area"),
                isPrimary = o.optBoolean("is_primary"), active = o.optBoolean("active"),
            )
        }
    }

    /** 切换当前机构；返回机构名。 */
    fun switchOrg(token: String, orgId: String): String = blocking {
        // Returns "" when the response has no "name".
        call("POST", "clinical/doctor/orgs/switch", token,
            JSONObject().put("org_id", orgId)).optString("name")
    }

    /** 套餐列表。 */
    fun opsPackages(token: String): List<OpsPackage> = blocking {
        parseArray(call("GET", "clinical/doctor/ops/packages", token).optJSONArray("items") ?: JSONArray(), ::parseOpsPackage)
    }

    /** 依次拉取运营各项数据，组合成带保存时间的快照并解析。 */
    fun opsSnapshot(token: String): OpsSnapshot = blocking {
        // The requests run one after another. The snapshot is only built once every call has
        // returned.
        val overview = call("GET", "clinical/doctor/ops/overview", token)
        val profiles = call("GET", "clinical/doctor/ops/patients", token).optJSONArray("items") ?: JSONArray()
        val network = call("GET", "clinical/doctor/ops/network", token).optJSONArray("items") ?: JSONArray()
        val selection = call("GET", "clinical/doctor/ops/selection", token).optJSONArray("items") ?: JSONArray()
        val packages = call("GET", "clinical/doctor/ops/packages", token).optJSONArray("items") ?: JSONArray()
        val devices = call("GET", "clinical/doctor/ops/devices", token).optJSONArray("items") ?: JSONArray()
        val deviceQ = call("GET", "clinical/doctor/ops/device-quality", token).optJSONArray("items") ?: JSONArray()
        // Fetched with no days or filter parameters, unlike opsRwd, so the server's defaults
        // apply.
        val rwd = call("GET", "clinical/doctor/ops/rwd-summary", token)
        val raw = JSONObject().apply {
            put("overview", overview); put("profiles", profiles); put("network", network)
            put("selection", selection); put("packages", packages); put("devices", devices)
            put("device_quality", deviceQ); put("rwd", rwd)
            // Local wall-clock time with no zone offset, so the value cannot be compared across
            // time zones.
            put("saved_at", java.time.LocalDateTime.now().toString())
        }
        // The combined raw JSON is kept next to the parsed result so it can be stored and parsed
        // again later.
        OpsSnapshot(raw, parseSnapshot(raw))
    }
}
