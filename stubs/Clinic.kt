// Stand-in for the clinic's server (not the real one): the clinic's state, seeded from stubs/seed.json, and the API's endpoints.
package com.vellatra.doctor.stubs

import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Raw bytes answered as they are (attachments, the APK). */
class Blob(val bytes: ByteArray, val mime: String)

private class ApiError(val code: Int, message: String) : RuntimeException(message)

/** A matched request: path parameters, query, JSON body and the signed-in doctor. */
private class Req(val p: List<String>, val q: Map<String, String>, val body: JSONObject, val me: JSONObject) {
    val who: String get() = me.optString("name")
}

private class Route(val method: String, val path: Regex, val auth: Boolean, val v2: Boolean, val fn: (Req) -> Any?)

/**
 * The clinic: collections of org.json rows (db), the doctors' tokens and the routes of
 * /si-api/v1/. Every request runs under the one lock, and answers are serialized under it.
 */
class Clinic {
    private var db = JSONObject()
    private var seq = 5000
    private val tokens = HashMap<String, String>()
    private val routes = ArrayList<Route>()

    init {
        reset()
        endpoints()
    }

    @Synchronized fun reset() {
        db = JSONObject(seedText())
        seq = 5000
        // The seed names patients by subject_id only; rows carry the name (encounters also sex, age and org) as answered.
        for (c in listOf("encounters", "records", "prescriptions", "tasks")) for (row in all(c)) {
            val p = find("patients", "subject_id", row.optString("subject_id")) ?: continue
            row.put("subject_name", p.optString("name"))
            if (c == "encounters") row.put("subject_sex", p.optString("sex")).put("subject_age", p.optInt("age")).put("org", all("orgs")[0].optString("name"))
        }
    }

    @Synchronized fun snapshot(collection: String): String = rows(collection).toString()

    /** Answers one request: status and either the JSON text or a [Blob]. */
    @Synchronized fun handle(method: String, path: String, query: Map<String, String>, auth: String?, contract: String?, body: String): Pair<Int, Any> =
        try {
            val (route, match) = routes.firstNotNullOfOrNull { r -> r.path.matchEntire(path)?.takeIf { r.method == method }?.let { r to it } }
                ?: throw ApiError(404, "not found")
            val me = if (route.auth) doctorOf(auth) else JSONObject()
            if (route.v2 && contract != "2") throw ApiError(400, "缺少请求头 X-Clinical-Contract: 2，请升级客户端")
            val json = runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse { throw ApiError(400, "请求体不是 JSON") }
            val out = route.fn(Req(match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, query, json, me))
            200 to (out as? Blob ?: JSONObject().put("data", out ?: JSONObject()).toString())
        } catch (e: ApiError) {
            e.code to error(e.message.orEmpty()).toString()
        } catch (e: Exception) {
            500 to error("服务端错误：$e").toString()
        }

    // ---- rows ----

    private fun rows(c: String): JSONArray = db.optJSONArray(c) ?: JSONArray().also { if (!db.has(c)) db.put(c, it) }
    private fun objs(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    private fun all(c: String) = objs(rows(c))
    private fun find(c: String, key: String, id: String) = all(c).firstOrNull { it.optString(key) == id }
    private fun get(c: String, key: String, id: String, what: String) = find(c, key, id) ?: throw ApiError(404, "${what}不存在：$id")
    private fun add(c: String, row: JSONObject) = row.also { rows(c).put(it) }
    private fun drop(c: String, row: JSONObject) = rows(c).let { a -> a.remove((0 until a.length()).first { a.opt(it) === row }) }
    private fun items(list: List<JSONObject>) = JSONObject().put("items", JSONArray(list))
    private fun of(c: String, sid: String?) = all(c).filter { sid.isNullOrBlank() || it.optString("subject_id") == sid }
    private fun id(prefix: String) = "$prefix${++seq}"
    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
    private fun day(instant: String) = runCatching { Instant.parse(instant).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
    private fun copy(o: JSONObject, vararg without: String) = JSONObject(o, o.keys().asSequence().filter { it !in without }.toList().toTypedArray())

    private fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply {
        for ((k, v) in kv) if (v != null) put(k, if (v is List<*>) JSONArray(v) else v)
    }

    private fun need(r: Req, key: String, what: String) = r.body.optString(key).trim().ifEmpty { throw ApiError(400, "请填写$what") }

    private fun role(r: Req, vararg roles: String) {
        if (r.me.optString("role") !in roles) throw ApiError(403, "当前角色无权执行此操作")
    }

    private fun audit(r: Req, action: String, target: String, detail: String = "") {
        add("audit", obj("at" to now(), "actor" to r.who, "action" to action, "target" to target, "detail" to detail))
    }

    /** expected_version must equal the row's version, else a version conflict (409). */
    private fun checkVersion(row: JSONObject, body: JSONObject) {
        if (!body.has("expected_version")) throw ApiError(400, "缺少 expected_version")
        val cur = row.optInt("version", 1)
        val sent = body.optInt("expected_version")
        if (sent != cur) throw ApiError(409, "VERSION_CONFLICT：数据版本已变更（服务端 v$cur，提交 v$sent），请刷新后重试")
    }

    private fun bump(row: JSONObject) = row.put("version", row.optInt("version", 1) + 1)

    private fun doctorOf(auth: String?): JSONObject {
        val id = tokens[auth.orEmpty().removePrefix("Bearer ").trim()] ?: throw ApiError(401, "登录已失效，请重新登录")
        return find("doctors", "doctor_id", id) ?: throw ApiError(401, "登录已失效，请重新登录")
    }

    private fun doctorView(d: JSONObject) = copy(d, "password")
    private fun enc(id: String) = get("encounters", "encounter_id", id, "就诊")
    private fun patient(sid: String) = get("patients", "subject_id", sid, "患者")

    private fun on(spec: String, auth: Boolean = true, v2: Boolean = false, fn: (Req) -> Any?) {
        val (method, path) = spec.split(' ')
        routes += Route(method, Regex(path.replace("cd/", "clinical/doctor/").replace("{}", "([^/]+)")), auth, v2, fn)
    }

    // ---- endpoints (cd/ = clinical/doctor/) ----

    private fun endpoints() {
        on("GET catalog/diseases", auth = false) { JSONArray(all("diseases")) }
        on("GET catalog/diseases/{}", auth = false) { r ->
            get("diseases", "id", r.p[0], "病种")
            db.optJSONObject("disease_plans")?.optJSONObject(r.p[0]) ?: JSONObject()
        }
        on("POST cd/login", auth = false) { r ->
            val d = all("doctors").firstOrNull { it.optString("phone") == r.body.optString("phone") && it.optString("password") == r.body.optString("password") }
                ?: throw ApiError(401, "手机号或密码错误")
            val token = UUID.randomUUID().toString()
            tokens[token] = d.optString("doctor_id")
            obj("token" to token, "doctor" to doctorView(d))
        }
        on("GET cd/me") { r -> doctorView(r.me) }
        on("GET cd/orgs") { r -> items(all("orgs").map { JSONObject(it.toString()).put("active", it.optString("name") == r.me.optString("org")) }) }
        on("POST cd/orgs/switch") { r ->
            val org = get("orgs", "org_id", need(r, "org_id", "机构"), "机构")
            r.me.put("org", org.optString("name"))
            audit(r, "切换机构", org.optString("org_id"))
            obj("org_id" to org.optString("org_id"), "name" to org.optString("name"))
        }
        on("GET cd/admin/compliance") { compliance() }
        on("PUT cd/admin/compliance", v2 = true) { r ->
            role(r, "admin")
            val row = obj("reason" to r.body.optString("reason"), "updated_by" to r.who, "updated_at" to now())
            FLAGS.forEach { row.put(it, r.body.optBoolean(it, true)) }
            audit(r, "合规开关", "compliance", r.body.optString("reason"))
            add("compliance", row)
        }

        // ops
        on("GET cd/ops/overview") { overview() }
        on("GET cd/ops/patients") {
            items(all("profiles").onEach { p ->
                of("encounters", p.optString("patient_id")).maxByOrNull { it.optString("created_at") }?.let { p.put("encounter_id", it.optString("encounter_id")) }
            })
        }
        on("GET cd/ops/patients/{}/instrument") { r -> instrument(r.p[0]) }
        on("PATCH cd/ops/patients/{}/hypotheses/{}") { r -> reviewHypothesis(r) }
        on("PATCH cd/ops/patients/{}/instrument/hypotheses/{}") { r -> reviewHypothesis(r) }
        on("GET cd/ops/network") { items(all("network").map { copy(it, "slots", "slot_note") }) }
        on("GET cd/ops/network/{}/slots") { r ->
            val node = get("network", "org_id", r.p[0], "机构")
            val date = r.q["date"].orEmpty().ifBlank { LocalDate.now().toString() }
            val booked = all("referrals").count { it.optString("to_name") == node.optString("name") && day(it.optString("created_at")).toString() == date }
            val slots = objs(node.optJSONArray("slots")).mapIndexed { i, s ->
                val left = (s.optInt("capacity") - if (i == 0) booked else 0).coerceAtLeast(0)
                obj("time" to s.optString("time"), "remaining" to left, "status" to if (s.optInt("capacity") > 0) "open" else "closed")
            }
            obj("date" to date, "items" to slots, "note" to node.optString("slot_note"))
        }
        on("GET cd/ops/selection") { items(all("selection")) }
        on("GET cd/ops/packages") { items(all("packages")) }
        on("GET cd/ops/devices") { items(all("devices")) }
        on("GET cd/ops/device-quality") { items(all("device_quality")) }
        on("GET cd/ops/rwd-summary") { r -> rwd(r) }
        on("POST cd/ops/referrals", v2 = true) { r ->
            val e = enc(need(r, "encounter_id", "就诊"))
            checkVersion(e, r.body)
            val to = need(r, "to_tier", "转诊去向")
            val row = add("referrals", obj("referral_id" to id("RF"), "subject_id" to e.optString("subject_id"), "encounter_id" to e.optString("encounter_id"),
                "from_tier" to r.body.optString("from_tier"), "to_tier" to to, "to_name" to all("network").firstOrNull { it.optString("tier") == to }?.optString("name"),
                "reason" to need(r, "reason", "转诊原因"), "note" to r.body.optString("note"), "status" to "pending", "created_by" to r.who, "created_at" to now()))
            audit(r, "转诊申请", row.optString("referral_id"), to)
            row
        }
        on("GET cd/ops/referrals") { r -> items(of("referrals", r.q["subject_id"])) }

        // pharmacy
        on("GET cd/herbal-tea/jobs") { items(all("tea_jobs")) }
        on("PATCH cd/herbal-tea/jobs/{}") { r -> teaJob(r) }
        on("GET cd/prescriptions") { items(all("prescriptions")) }
        on("GET cd/review-queue") { items(all("prescriptions").filter { it.optString("review_status") == "pending" }) }
        on("GET cd/pricing-queue") { items(all("prescriptions").filter { it.optInt("amount_fen") <= 0 && it.optString("review_status") == "approved" }) }
        on("POST cd/prescriptions/{}/review") { r -> review(r) }
        on("GET cd/prescriptions/{}/verify") { r ->
            val rx = get("prescriptions", "prescription_id", r.p[0], "处方")
            val signer = find("doctors", "doctor_id", rx.optString("doctor_id"))
            val ok = signer != null && signer.optString("cert_no").isNotBlank()
            obj("verified" to ok, "reason" to if (ok) null else "未找到签名医师的执业证书", "signerId" to rx.optString("doctor_id"),
                "certSerial" to signer?.optString("cert_no"), "signedAt" to rx.optString("issued_at"), "reviewStatus" to rx.optString("review_status"))
        }
        on("GET cd/rx-orders") { r -> items(all("orders").filter { r.q["status"].isNullOrBlank() || it.optString("status") == r.q["status"] }) }
        on("POST cd/rx-orders/{}/status") { r ->
            role(r, "pharmacist")
            val o = get("orders", "order_id", r.p[0], "订单")
            val to = r.body.optString("status")
            val from = o.optString("status")
            if (to !in ORDER_MOVES[from].orEmpty()) throw ApiError(409, "订单状态不能从 $from 变为 $to")
            if (to == "cancelled" && r.body.optString("note").isBlank()) throw ApiError(400, "取消订单必须填写原因")
            o.put("status", to).put("updated_at", now())
            r.body.optString("note").takeIf { it.isNotBlank() }?.let { o.put("note", it) }
            audit(r, "订单状态", o.optString("order_id"), "$from → $to")
            o
        }

        // encounters, records, exams
        on("GET cd/encounters", v2 = true) { r -> items(all("encounters").filter { (r.q["status"] ?: "all") in setOf("all", it.optString("status")) }) }
        on("POST cd/encounters/{}/accept", v2 = true) { r ->
            role(r, "master", "admin")
            val e = enc(r.p[0])
            if (e.optString("status") !in setOf("submitted", "accepted")) throw ApiError(409, "本次就诊已结束，不能接诊")
            checkVersion(e, r.body)
            bump(e.put("status", "accepted").put("accepted_by", r.who).put("accepted_at", now()))
            audit(r, "接诊", e.optString("encounter_id"))
            e
        }
        on("POST cd/encounters/{}/sign", v2 = true) { r -> sign(r) }
        on("POST cd/patients") { r ->
            val name = need(r, "name", "姓名")
            val chief = need(r, "chief", "主诉")
            val p = add("patients", obj("subject_id" to id("P"), "name" to name, "sex" to r.body.optString("gender"), "age" to r.body.optInt("age"),
                "history_tags" to r.body.optJSONArray("history_tags"), "disease_id" to r.body.optString("disease_id"), "created_at" to now()))
            val e = add("encounters", obj("encounter_id" to id("E"), "subject_id" to p.optString("subject_id"), "subject_name" to name,
                "subject_sex" to p.optString("sex"), "subject_age" to p.optInt("age"), "org" to r.me.optString("org"), "status" to "submitted",
                "version" to 1, "reason" to chief, "chief_complaint" to chief,
                "past_history" to r.body.optJSONArray("history_tags")?.let { a -> (0 until a.length()).joinToString("、") { a.optString(it) } },
                "questions" to JSONArray(), "evidence_refs" to JSONArray(), "documents" to JSONArray(),
                "disease_id" to r.body.optString("disease_id"), "created_at" to now()))
            audit(r, "登记患者", p.optString("subject_id"), name)
            e
        }
        on("POST cd/encounters/{}/supplement-requests") { r ->
            val e = enc(r.p[0])
            val list = r.body.optJSONArray("items")
            if (list == null || list.length() == 0) throw ApiError(400, "请先选择需要补采的项目")
            add("supplements", obj("request_id" to id("SR"), "encounter_id" to e.optString("encounter_id"), "subject_id" to e.optString("subject_id"),
                "items" to list, "note" to r.body.optString("note"), "status" to "open", "requested_by" to r.who, "created_at" to now()))
        }
        on("POST cd/encounters/{}/capture/submit") { r -> capture(r) }
        on("GET cd/encounters/{}/outcome") { r ->
            val e = enc(r.p[0])
            val tasks = of("tasks", e.optString("subject_id")).filter { it.optString("encounter_id") == r.p[0] }
            val last = tasks.filter { it.optString("reported_at").isNotBlank() }.maxByOrNull { it.optString("reported_at") }
                ?: throw ApiError(404, "患者尚未回报诊后结局")
            obj("encounter_id" to r.p[0], "subject_id" to e.optString("subject_id"), "outcome_score" to last.optInt("outcome_score"),
                "outcome_note" to last.optString("outcome_note"), "adverse_reaction" to tasks.any { it.optBoolean("adverse_reaction") },
                "adverse_detail" to tasks.firstOrNull { it.optBoolean("adverse_reaction") }?.optString("adverse_detail"),
                "red_flag" to tasks.any { it.optBoolean("red_flag") }, "reported_at" to last.optString("reported_at"))
        }
        on("GET cd/records") { items(all("records").sortedByDescending { it.optInt("version", 1) }) } // newest version first
        on("POST cd/records/{}/amend") { r ->
            role(r, "master", "admin")
            val origin = get("records", "record_id", r.p[0], "医案")
            // An amendment is a new version beside the signed one, which stays as it was; a version
            // already amended takes no second amendment.
            if (origin.has("superseded_by")) throw ApiError(409, "VERSION_CONFLICT：医案已更正为 ${origin.optString("superseded_by")}，请刷新后重试")
            checkVersion(origin, r.body)
            val reason = need(r, "reason", "更正原因")
            val draft = r.body.optJSONObject("record") ?: throw ApiError(400, "缺少医案内容")
            val rec = JSONObject(origin.toString()).put("record_id", "${origin.optString("record_id").substringBefore("-v")}-v${origin.optInt("version", 1) + 1}")
            RECORD_KEYS.forEach { rec.put(it, draft.optString(it)) }
            bump(rec.put("amends_record_id", r.p[0]).put("amend_reason", reason).put("signed_at", now()).put("amended_by", r.who))
            add("records", rec).also { origin.put("superseded_by", it.optString("record_id")) }
            audit(r, "医案更正", rec.optString("record_id"), "v${rec.optInt("version")}：$reason")
            rec
        }
        on("GET cd/exams") { items(all("exams")) }
        on("POST cd/encounters/{}/exam") { r -> saveExam(enc(r.p[0]), r.body) }
        on("PUT cd/tcm/encounters/{}/four-exam") { r ->
            val eid = enc(r.p[0]).optString("encounter_id")
            val row = find("four_exams", "encounter_id", eid) ?: add("four_exams", obj("exam_id" to id("FE"), "encounter_id" to eid))
            FOUR_EXAM_KEYS.forEach { row.put(it, r.body.opt(it)) }
            row.put("saved_at", now())
        }
        on("GET cd/tcm/encounters/{}/four-exam") { r -> find("four_exams", "encounter_id", enc(r.p[0]).optString("encounter_id")) ?: JSONObject() }
        on("GET cd/tcm/formulas") { items(all("formulas")) }
        on("GET cd/his/patients/{}/reports") { r -> items(of("hospital_reports", patient(r.p[0]).optString("subject_id"))) }
        on("GET cd/trends") { items(all("trends")) }
        on("GET cd/patients/{}/shared") { r -> shared(r) }
        on("GET cd/attachments/{}/file") { r ->
            val a = get("attachments", "attachment_id", r.p[0], "附件")
            add("privacy_views", obj("view_id" to id("PV"), "subject_id" to a.optString("subject_id"), "viewer" to r.who, "scope" to "attachment:${r.p[0]}", "viewed_at" to now()))
            Blob(Base64.getDecoder().decode(a.optString("content_base64")), a.optString("mime"))
        }
        on("POST privacy/consents") { r ->
            val sid = patient(need(r, "subject_id", "患者")).optString("subject_id")
            val scope = need(r, "scope", "授权范围")
            if (scope !in CONSENT_SCOPES) throw ApiError(400, "未知授权范围：$scope")
            val granted = r.body.optBoolean("granted")
            if (scope == "treatment" && !granted) throw ApiError(409, "诊疗必需授权不可撤回")
            val row = all("consents").firstOrNull { it.optString("subject_id") == sid && it.optString("scope") == scope }
                ?: add("consents", obj("consent_id" to id("CS"), "subject_id" to sid, "scope" to scope))
            audit(r, if (granted) "授权" else "撤回授权", sid, scope)
            row.put("granted", granted).put("policy_version", r.body.optString("policy_version")).put("recorded_by", r.who).put("updated_at", now())
        }

        // follow-up, escalations, care messages, plans
        on("GET cd/followups", v2 = true) { items(all("tasks")) }
        on("POST cd/followups/{}/done", v2 = true) { r ->
            val t = get("tasks", "task_id", r.p[0], "随访任务")
            checkVersion(t, r.body)
            val done = r.body.optBoolean("done", true)
            if (done) t.put("done_at", now()) else t.remove("done_at")
            audit(r, "随访完成", t.optString("task_id"), "$done")
            bump(t.put("done", done))
        }
        on("POST cd/encounters/{}/followups", v2 = true) { r ->
            val e = enc(r.p[0])
            checkVersion(e, r.body)
            add("tasks", obj("task_id" to id("FT"), "encounter_id" to e.optString("encounter_id"), "subject_id" to e.optString("subject_id"),
                "subject_name" to e.optString("subject_name"), "title" to need(r, "title", "任务内容"), "method" to r.body.optString("method"),
                "due_date" to need(r, "due_date", "截止日期"), "done" to false, "version" to 1, "created_by" to r.who, "created_at" to now()))
        }
        on("PATCH cd/followups/{}", v2 = true) { r ->
            val t = get("tasks", "task_id", r.p[0], "随访任务")
            checkVersion(t, r.body)
            if (t.optBoolean("done")) throw ApiError(409, "已完成随访保留回执，不能修改")
            bump(t.put("title", need(r, "title", "任务内容")).put("method", r.body.optString("method")).put("due_date", need(r, "due_date", "截止日期")))
        }
        on("DELETE cd/followups/{}", v2 = true) { r ->
            val t = get("tasks", "task_id", r.p[0], "随访任务")
            checkVersion(t, r.body)
            if (t.optBoolean("done")) throw ApiError(409, "已完成随访保留回执，不能撤回")
            drop("tasks", t)
            audit(r, "撤回随访", t.optString("task_id"), r.body.optString("reason"))
            obj("task_id" to t.optString("task_id"), "deleted" to true)
        }
        on("GET cd/escalations") { r ->
            val status = r.q["status"] ?: "open"
            items(all("escalations").filter { status in setOf("all", it.optString("status")) }.onEach {
                val due = runCatching { Instant.parse(it.optString("sla_due_at")) }.getOrNull()
                it.put("overdue", it.optString("status") == "open" && due != null && due < Instant.now())
            })
        }
        on("POST cd/escalations/{}/resolve") { r ->
            val x = get("escalations", "escalation_id", r.p[0], "升级单")
            if (x.optString("status") != "open") throw ApiError(409, "升级单已处理")
            audit(r, "处理升级单", r.p[0], r.body.optString("note"))
            x.put("status", "resolved").put("overdue", false).put("resolved_at", now()).put("resolved_by", r.who).put("resolve_note", r.body.optString("note"))
        }
        on("GET cd/care-threads") { r -> online(); items(of("threads", r.q["subject_id"]).map(::thread)) }
        on("POST cd/care-threads") { r -> online(); sendMessage(r) }
        on("POST cd/care-threads/{}/read") { r ->
            val t = get("threads", "thread_id", r.p[0], "会话")
            objs(t.optJSONArray("messages")).filter { it.optString("sender_role") != "doctor" && !it.has("read_at") }.forEach { it.put("read_at", now()) }
            thread(t)
        }
        on("GET cd/care-unread") { obj("total" to all("threads").sumOf { unread(it) }) }
        on("GET clinical/message-templates") { r -> items(all("templates").filter { r.q["role"].isNullOrBlank() || it.optString("role") == r.q["role"] }) }
        on("GET cd/plan-changes") { r -> items(of("plan_changes", r.q["subject_id"])) }
        on("GET cd/advices") { r -> items(of("advices", r.q["subject_id"])) }
        on("POST cd/plans/{}/changes") { r ->
            val plan = all("profiles").firstOrNull { it.optString("plan_id") == r.p[0] } ?: throw ApiError(404, "方案不存在：${r.p[0]}")
            val from = r.body.optInt("from_version")
            val to = r.body.optInt("to_version")
            val cur = plan.optInt("plan_version", 1)
            if (from != cur) throw ApiError(409, "VERSION_CONFLICT：方案版本已变更（服务端 v$cur，提交 v$from），请刷新后重试")
            if (to <= from) throw ApiError(400, "目标版本须大于当前版本")
            val changes = r.body.optJSONArray("changes")
            if (changes == null || changes.length() == 0) throw ApiError(400, "请填写变更项")
            plan.put("plan_version", to)
            audit(r, "方案变更", r.p[0], "v$from → v$to")
            add("plan_changes", obj("change_id" to id("PC"), "plan_id" to r.p[0], "subject_id" to plan.optString("patient_id"),
                "encounter_id" to r.body.optString("encounter_id"), "from_version" to from, "to_version" to to, "changes" to changes,
                "signed_by" to r.who, "created_at" to now()))
        }
    }

    // ---- the larger handlers ----

    // Care messages run through the internet-hospital service: switched off, it is not offered (501).
    private fun online() { if (!compliance().optBoolean("internet_hospital", true)) throw ApiError(501, "互联网医院服务未开通") }
    private fun compliance(): JSONObject = all("compliance").lastOrNull() ?: obj(*FLAGS.map { it to true }.toTypedArray())

    private fun sign(r: Req): JSONObject {
        role(r, "master", "admin")
        val e = enc(r.p[0])
        if (e.optString("status") !in setOf("submitted", "accepted")) throw ApiError(409, "本次就诊已签署或已结束")
        checkVersion(e, r.body)
        val draft = r.body.optJSONObject("record") ?: throw ApiError(400, "缺少医案内容")
        val at = now()
        val eid = e.optString("encounter_id")
        val sid = e.optString("subject_id")
        val commonFields = listOf("encounter_id" to eid, "subject_id" to sid, "subject_name" to e.optString("subject_name"), "doctor_name" to r.who)
        val record = add("records", obj("record_id" to id("R"), *commonFields.toTypedArray(), "org" to e.optString("org"), "version" to 1, "status" to "SIGNED", "signed_at" to at))
        RECORD_KEYS.forEach { record.put(it, draft.optString(it)) }
        bump(e.put("status", "signed").put("signed_at", at))
        val rx = r.body.optJSONObject("prescription")?.let { p ->
            val lines = objs(p.optJSONArray("items")).map { obj("name" to it.optString("name"), "processing" to it.optString("processing"),
                "dose" to it.optString("dose"), "unit" to it.optString("unit"), "usage" to it.optString("usage"), "amount_fen" to it.optInt("amount_fen")) }
            add("prescriptions", obj("prescription_id" to id("RX"), *commonFields.toTypedArray(), "doctor_id" to r.me.optString("doctor_id"),
                "amount_fen" to p.optInt("amount_fen"), "doses" to p.optInt("doses"), "status" to "pending_review", "review_status" to "pending",
                "items" to lines, "usage_text" to p.optString("usage_text"), "valid_until" to p.optString("valid_until").ifBlank { null }, "issued_at" to at))
        }
        val due = LocalDate.now().plusDays(r.body.optLong("follow_up_days", 7)).toString()
        objs(r.body.optJSONArray("follow_ups")).forEach {
            add("tasks", obj("task_id" to id("FT"), *commonFields.toTypedArray(), "title" to it.optString("title"), "method" to it.optString("method"),
                "due_date" to due, "done" to false, "version" to 1, "created_at" to at))
        }
        if (r.body.has("four_exam") || r.body.has("hdeb")) saveExam(e, r.body)
        draft.optString("advice").takeIf { it.isNotBlank() }?.let {
            add("advices", obj("advice_id" to id("AD"), "encounter_id" to eid, "subject_id" to sid, "summary" to draft.optString("syndrome").ifBlank { "本次诊疗医嘱" },
                "body" to it, "created_at" to at))
        }
        audit(r, "签署医案", record.optString("record_id"), eid)
        return obj("record" to record, "prescription" to rx)
    }

    private fun saveExam(e: JSONObject, body: JSONObject): JSONObject {
        val eid = e.optString("encounter_id")
        val row = find("exams", "encounter_id", eid) ?: add("exams", obj("encounter_id" to eid, "subject_id" to e.optString("subject_id")))
        val at = now()
        return row.put("four_exam", JSONArray(objs(body.optJSONArray("four_exam")).map { it.put("captured_at", at) }))
            .put("hdeb", body.optJSONArray("hdeb") ?: JSONArray()).put("saved_at", at)
    }

    private fun review(r: Req): JSONObject {
        role(r, "pharmacist")
        val rx = get("prescriptions", "prescription_id", r.p[0], "处方")
        val decision = r.body.optString("decision")
        val note = r.body.optString("note").trim()
        val amount = r.body.optInt("amount_fen")
        val state = rx.optString("review_status")
        if (decision !in setOf("approved", "returned", "rejected")) throw ApiError(400, "未知审方结论")
        if (decision != "approved" && note.isEmpty()) throw ApiError(400, "退回或拒绝必须填写原因")
        if (decision == "approved" && amount <= 0 && rx.optInt("amount_fen") <= 0) throw ApiError(400, "审方通过前须先核价（填写大于 0 的金额）")
        if (state != "pending" && !(state == "approved" && rx.optInt("amount_fen") <= 0)) throw ApiError(409, "处方已审方（$state）")
        if (amount > 0) rx.put("amount_fen", amount)
        if (note.isNotEmpty()) rx.put("review_note", note)
        rx.put("review_status", decision).put("status", decision).put("reviewed_by", r.who).put("reviewed_at", now())
        if (decision == "approved" && find("orders", "prescription_id", r.p[0]) == null) {
            add("orders", obj("order_id" to id("O"), "prescription_id" to r.p[0], "subject_id" to rx.optString("subject_id"),
                "address_text" to find("patients", "subject_id", rx.optString("subject_id"))?.optString("address"),
                "status" to "submitted", "created_at" to now(), "updated_at" to now()))
        }
        audit(r, "审方", r.p[0], "$decision ${rx.optInt("amount_fen")} 分 $note")
        return rx
    }

    private fun teaJob(r: Req): JSONObject {
        role(r, "pharmacist")
        val job = get("tea_jobs", "job_id", r.p[0], "药事工单")
        val status = job.optString("status")
        if (status == "released" || status == "rejected") throw ApiError(409, "工单已闭环")
        when (r.body.optString("action")) {
            "advance" -> {
                val flow = listOf("pending_review", "reviewed", "dispensing") + (if (job.optString("fulfill") == "granule") listOf() else listOf("decocting")) + "released"
                job.put("status", flow.getOrNull(flow.indexOf(status) + 1) ?: throw ApiError(409, "工单状态异常：$status"))
            }
            "reject" -> job.put("status", "rejected").put("reject_reason", need(r, "reason", "退回依据"))
            else -> throw ApiError(400, "未知操作")
        }
        audit(r, "凉茶药事", r.p[0], "$status → ${job.optString("status")}")
        return job.put("operator", r.who).put("updated_at", now())
    }

    private fun capture(r: Req): JSONObject {
        val e = enc(r.p[0])
        val tasks = r.body.optJSONArray("tasks") ?: JSONArray()
        val hash = MessageDigest.getInstance("SHA-256").digest(tasks.toString().toByteArray()).joinToString("") { "%02x".format(it) }
        all("captures").firstOrNull { it.optString("encounter_id") == r.p[0] && it.optString("payload_hash") == hash }
            ?.let { return copy(it, "tasks").put("idempotent", true) }
        val list = objs(tasks)
        return add("captures", obj("submission_id" to id("CP"), "encounter_id" to r.p[0], "subject_id" to e.optString("subject_id"), "payload_hash" to hash,
            "submitted_at" to now(), "done_count" to list.count { it.optString("status") == "DONE" },
            "blocked_count" to list.count { it.optBoolean("required") && it.optString("status") != "DONE" },
            "offline" to r.body.optBoolean("offline"), "tasks" to tasks, "idempotent" to false))
    }

    private fun unread(t: JSONObject) = objs(t.optJSONArray("messages")).count { it.optString("sender_role") != "doctor" && !it.has("read_at") }

    private fun thread(t: JSONObject) = t.put("unread_count", unread(t))
        .put("last_message_at", objs(t.optJSONArray("messages")).maxOfOrNull { it.optString("created_at") })

    private fun sendMessage(r: Req): JSONObject {
        val sid = patient(need(r, "subject_id", "患者")).optString("subject_id")
        val eid = r.body.optString("encounter_id")
        val tpl = r.body.optString("template_id").takeIf { it.isNotBlank() }?.let { get("templates", "template_id", it, "消息模板") }
        val text = r.body.optString("body").trim().ifEmpty { tpl?.optString("body").orEmpty() }
        if (text.isEmpty()) throw ApiError(400, "消息内容为空")
        val t = all("threads").firstOrNull { it.optString("subject_id") == sid && (eid.isEmpty() || it.optString("encounter_id") == eid) }
            ?: add("threads", obj("thread_id" to id("TH"), "subject_id" to sid, "encounter_id" to eid, "messages" to JSONArray()))
        t.getJSONArray("messages").put(obj("message_id" to id("M"), "sender_role" to "doctor", "sender_name" to r.who,
            "message_type" to if (tpl != null) "template" else "text", "template_id" to tpl?.optString("template_id"), "body" to text,
            "visibility" to r.body.optString("visibility", "both"), "created_at" to now()))
        audit(r, "关怀消息", t.optString("thread_id"), text)
        return thread(t)
    }

    private fun overview(): JSONObject {
        val today = LocalDate.now()
        val enc = all("encounters")
        val stages = JSONObject()
        all("profiles").forEach { stages.put(it.optString("stage"), stages.optInt(it.optString("stage")) + 1) }
        val alerts = all("escalations").filter { it.optString("status") == "open" }.map {
            obj("id" to it.optString("escalation_id"), "patient_id" to it.optString("subject_id"),
                "patient_name" to find("patients", "subject_id", it.optString("subject_id"))?.optString("name"),
                "layer" to "local", "title" to "升级单待处理", "detail" to it.optString("detail"), "tone" to "risk", "action" to "处理升级单")
        }
        return obj("date" to today.toString(), "intel" to all("intel") + alerts,
            "waiting" to enc.count { it.optString("status") == "submitted" }, "consulting" to enc.count { it.optString("status") == "accepted" },
            "signed" to all("records").count { day(it.optString("signed_at")) == today }, "follow_ups" to all("tasks").count { !it.optBoolean("done") },
            "pending_rx" to all("prescriptions").count { it.optString("review_status") == "pending" },
            "consults" to all("referrals").count { it.optString("status") == "pending" }, "stage_counts" to stages)
    }

    private fun rwd(r: Req): JSONObject {
        val days = r.q["days"]?.toIntOrNull() ?: 30
        val since = Instant.now().minus(days.toLong(), ChronoUnit.DAYS)
        val recs = all("records").filter { runCatching { Instant.parse(it.optString("signed_at")) >= since }.getOrDefault(false) }
        val eids = recs.map { it.optString("encounter_id") }.toSet()
        val tasks = all("tasks").filter { it.optString("encounter_id") in eids }
        val scored = tasks.filter { it.has("outcome_score") }
        val (method, outcome, disease) = listOf("method", "outcome", "disease").map { r.q[it].orEmpty() }
        // The app sends the outcome as a code: red_flag = patterns with red-flag reports, improved = those without.
        val patterns = all("rwd_patterns").filter {
            it.optString("method").contains(method) && it.optString("name").contains(disease) && when (outcome) {
                "red_flag" -> it.optInt("red_flags") > 0
                "improved" -> it.optInt("red_flags") == 0
                else -> it.optString("response").contains(outcome)
            }
        }
        return obj("days" to days, "patterns" to patterns, "insights" to listOf(
            obj("id" to "signed", "label" to "签署医案", "value" to "${recs.size}", "detail" to "近 $days 天"),
            obj("id" to "follow_up", "label" to "随访完成", "value" to "${tasks.count { it.optBoolean("done") }}/${tasks.size}", "detail" to "本期医案的随访任务"),
            obj("id" to "outcome", "label" to "平均疗效评分", "value" to if (scored.isEmpty()) "—" else "%.1f".format(scored.map { it.optInt("outcome_score") }.average()),
                "detail" to "${scored.size} 条患者回报"),
            obj("id" to "red_flag", "label" to "红旗回报", "value" to "${tasks.count { it.optBoolean("red_flag") }}", "detail" to "需医师复核"),
        ))
    }

    private fun instrument(sid: String): JSONObject {
        patient(sid)
        val ins = find("instruments", "subject_id", sid) ?: throw ApiError(404, "该患者暂无五环投影")
        val recs = of("records", sid)
        val last = recs.maxByOrNull { it.optString("signed_at") }
        return ins.put("sediment", obj("signed_count" to recs.size, "latest_version" to (last?.optInt("version") ?: 0),
            "latest_signed_at" to last?.optString("signed_at"), "pending_review" to of("prescriptions", sid).count { it.optString("review_status") == "pending" }))
    }

    private fun reviewHypothesis(r: Req): JSONObject {
        val ins = find("instruments", "subject_id", r.p[0]) ?: throw ApiError(404, "该患者暂无五环投影")
        val h = objs(ins.optJSONObject("layers")?.optJSONArray("axis")).firstOrNull { it.optString("hypothesis_id") == r.p[1] }
            ?: throw ApiError(404, "假设不存在：${r.p[1]}")
        val status = r.body.optString("status")
        if (status !in setOf("reviewed", "rejected", "stale", "proposed")) throw ApiError(400, "未知复核结论：$status")
        val note = r.body.optString("note")
        val at = now()
        h.put("status", status).put("review_note", note).put("reviewed_at", at)
        add("hypothesis_reviews", obj("review_id" to id("HR"), "subject_id" to r.p[0], "hypothesis_id" to r.p[1], "status" to status,
            "note" to note, "reviewer" to r.who, "reviewed_at" to at))
        return obj("hypothesis_id" to r.p[1], "status" to status, "note" to note, "reviewed_at" to at)
    }

    private fun shared(r: Req): JSONObject {
        val sid = patient(r.p[0]).optString("subject_id")
        val extra = db.optJSONObject("shared_data")?.optJSONObject(sid) ?: JSONObject()
        val eids = of("encounters", sid).map { it.optString("encounter_id") }.toSet()
        add("privacy_views", obj("view_id" to id("PV"), "subject_id" to sid, "viewer" to r.who, "scope" to "shared", "viewed_at" to now()))
        return obj("subject" to obj("subject_id" to sid, "name" to patient(sid).optString("name")),
            "device_bindings" to extra.optJSONArray("device_bindings"), "observations" to extra.optJSONArray("observations"),
            "evidence" to extra.optJSONArray("evidence"), "safety_reports" to extra.optJSONArray("safety_reports"),
            "encounters" to of("encounters", sid), "records" to of("records", sid), "prescriptions" to of("prescriptions", sid),
            "follow_ups" to of("tasks", sid), "exam" to all("exams").lastOrNull { it.optString("encounter_id") in eids },
            "attachments" to of("attachments", sid).map {
                copy(it, "content_base64").put("size", Base64.getDecoder().decode(it.optString("content_base64")).size)
            })
    }

    companion object {
        private val FLAGS = listOf("internet_hospital", "online_prescription", "third_party_drug_platform", "cross_border_platform", "privacy_computing")
        private val RECORD_KEYS = listOf("chief_complaint", "present_illness", "four_exam", "syndrome", "treatment", "formula", "advice",
            "follow_up", "syndrome_analysis", "formula_analysis", "nursing", "outcome")
        private val FOUR_EXAM_KEYS = listOf("tongue_body", "tongue_coating", "sublingual", "pulse_position", "pulse_rate", "pulse_shape",
            "complexion", "ten_questions", "unevaluated", "consistency_note")
        private val CONSENT_SCOPES = setOf("treatment", "audio", "image", "pulse", "teaching", "research", "training")
        private val ORDER_MOVES = mapOf("submitted" to setOf("dispensing", "cancelled"), "dispensing" to setOf("shipped", "cancelled"), "shipped" to setOf("completed"))

        fun error(message: String): JSONObject = JSONObject().put("error", JSONObject().put("message", message))

        /** stubs/seed.json with its "@d±N[ HH:mm]" marks made into dates (yyyy-MM-dd) or instants, relative to today. */
        private fun seedText(): String {
            val here = Clinic::class.java.protectionDomain?.codeSource?.location?.let { runCatching { File(it.toURI()) }.getOrNull() }
            val file = listOfNotNull(System.getProperty("vellatra.stubSeed"), "stubs/seed.json", here?.let { "$it/../../stubs/seed.json" })
                .map(::File).firstOrNull { it.isFile } ?: throw IllegalStateException("stubs/seed.json not found: run from the project folder or set -Dvellatra.stubSeed")
            val today = LocalDate.now()
            return Regex("@d([+-]\\d+)(?: (\\d\\d:\\d\\d))?").replace(file.readText()) { m ->
                val d = today.plusDays(m.groupValues[1].toLong())
                if (m.groupValues[2].isEmpty()) d.toString()
                else d.atTime(LocalTime.parse(m.groupValues[2])).atZone(ZoneId.systemDefault()).toInstant().toString()
            }
        }
    }
}
