/*
 * Wraps a clinical doctor backend in blocking calls. Each public method builds a relative path and
 * an optional JSON body, then sends it through call. The disease catalog uses callArray instead,
 * and attachment bytes use a direct request. The returned data payload is mapped into the nested
 * data classes. All requests share one OkHttpClient and the BuildConfig base URL, and blocking
 * runs each one on the caller's thread. The org.json opt readers turn absent keys into empty
 * strings, zeros, false, empty lists or explicit defaults. Server failures surface as
 * IllegalStateException, or as its subclass FeatureUnavailableException for endpoints the server
 * reports as not provided.
 */
package com.vellatra.doctor.data

import com.vellatra.doctor.BuildConfig
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-user state. The bearer token is passed into every authenticated method, so one
 * instance can serve different sessions; only the HTTP client and the base URL are shared by all
 * calls.
 */
class RemoteClinicalApi {
    /**
     * The connect timeout bounds reaching the host, and the read timeout bounds each wait for
     * response bytes, so a stalled response fails after 20 seconds of silence instead of holding
     * the blocked thread. Only MODERN_TLS is listed, so the client refuses plain-text http base
     * URLs.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
        .build()

    /**
     * Read once when the instance is built. Pointing at another server means a different build
     * configuration, because nothing here changes it later.
     */
    private val baseUrl = BuildConfig.API_BASE_URL

    /**
     * Joins the base and the path with exactly one slash. It strips every trailing slash from the
     * base and every leading slash from the path, so a base ending in "/api//" and the path
     * "/catalog" give ".../api/catalog". Query strings inside path pass through untouched.
     */
    private fun endpoint(path: String) = "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"

    /**
     * Fetches the catalog without a token through callArray, which expects data to be an array
     * rather than an object. Each entry becomes a RemoteDisease, with empty strings or empty lists
     * for absent keys.
     */
    fun fetchCatalogDiseases(): List<RemoteDisease> = blocking {
        val data = callArray("catalog/diseases")
        buildList {
            for (i in 0 until data.length()) {
                // Entries that are not JSON objects are skipped instead of aborting the whole
                // catalog, so the result can be shorter than the server array.
                val item = data.optJSONObject(i) ?: continue
                add(RemoteDisease(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    code = item.optString("code"),
                    planVersion = item.optString("planVersion"),
                    status = item.optString("status"),
                    tier = item.optString("tier"),
                    category = item.optString("category"),
                    summary = item.optString("summary"),
                    evidenceMinSet = item.optJSONArray("evidenceMinSet").toStringList(),
                    redFlags = item.optJSONArray("redFlags").toStringList(),
                    surveillance = item.optJSONArray("surveillance").toStringList(),
                ))
            }
        }
    }

    /**
     * Returns null when the response has no plan object. Request failures throw from call instead,
     * so a null result and a failed request stay distinguishable for the caller.
     */
    fun fetchDiseasePlan(id: String): RemoteDiseasePlan? = blocking {
        val data = call("GET", "catalog/diseases/$id")
        val plan = data.optJSONObject("plan") ?: return@blocking null
        // The framework is optional. When it is absent, or when its id is blank, the plan carries
        // a null framework through toClinicalScheme.
        val framework = data.optJSONObject("framework")
        RemoteDiseasePlan(
            overall = plan.optString("overall"),
            patterns = plan.optString("patterns"),
            metrics = plan.optString("metrics"),
            primary = plan.optString("primary"),
            secondary = plan.optString("secondary"),
            focus = plan.optString("focus"),
            framework = framework?.toClinicalScheme(),
        )
    }

    /**
     * Maps a framework object into ClinicalScheme and treats a blank or absent id as no scheme at
     * all. Nested arrays go through toObjects and toStringList, so absent sections become empty
     * lists and nested objects with absent keys become empty strings.
     */
    private fun JSONObject.toClinicalScheme(): ClinicalScheme? {
        val schemeId = optString("id")
        if (schemeId.isBlank()) return null
        // positioning may be absent. The ?. chain then hands null to toStringList, which yields
        // empty lists, and goal falls back to an empty string through orEmpty.
        val positioning = optJSONObject("positioning")
        return ClinicalScheme(
            id = schemeId,
            code = optString("code"),
            name = optString("name"),
            category = optString("category"),
            reviewState = optString("reviewState"),
            positioning = SchemePositioning(
                inclusion = positioning?.optJSONArray("inclusion").toStringList(),
                exclusion = positioning?.optJSONArray("exclusion").toStringList(),
                goal = positioning?.optString("goal").orEmpty(),
                baseline = positioning?.optJSONArray("baseline").toStringList(),
            ),
            layers = optJSONArray("layers").toObjects {
                // Every layer field defaults to an empty string or list, so a layer object with no
                // keys still produces an entry.
                SchemeLayer(
                    name = it.optString("name"),
                    focus = it.optString("focus"),
                    evidence = it.optJSONArray("evidence").toStringList(),
                    output = it.optString("output"),
                )
            },
            domains = optJSONArray("domains").toObjects {
                SchemeDomain(
                    code = it.optString("code"),
                    name = it.optString("name"),
                    required = it.optJSONArray("required").toStringList(),
                    metrics = it.optJSONArray("metrics").toStringList(),
                    target = it.optString("target"),
                    frequency = it.optString("frequency"),
                    actions = it.optJSONArray("actions").toStringList(),
                )
            },
            methods = optJSONArray("methods").toObjects {
                SchemeMethod(
                    name = it.optString("name"),
                    role = it.optString("role"),
                    rationale = it.optString("rationale"),
                    actions = it.optJSONArray("actions").toStringList(),
                    boundary = it.optString("boundary"),
                )
            },
            stages = optJSONArray("stages").toObjects {
                SchemeStage(
                    name = it.optString("name"),
                    goal = it.optString("goal"),
                    exit = it.optJSONArray("exit").toStringList(),
                )
            },
            workflow = optJSONObject("workflow").let {
                // Plain let runs even when workflow is absent, so a SchemeWorkflow is always
                // produced, holding four empty lists in that case rather than being null.
                SchemeWorkflow(
                    firstVisit = it?.optJSONArray("firstVisit").toStringList(),
                    followUps = it?.optJSONArray("followUps").toStringList(),
                    escalation = it?.optJSONArray("escalation").toStringList(),
                    patientTasks = it?.optJSONArray("patientTasks").toStringList(),
                )
            },
            quality = optJSONArray("quality").toStringList(),
        )
    }

    /**
     * Maps each object element through transform and drops elements that are not objects; a null
     * array gives an empty list. Being inline means the lambdas at the call sites run without a
     * function object being created.
     */
    private inline fun <T> JSONArray?.toObjects(transform: (JSONObject) -> T): List<T> =
        if (this == null) emptyList() else buildList {
            for (index in 0 until length()) optJSONObject(index)?.let { add(transform(it)) }
        }

    /**
     * Collects the array values as strings and drops blank ones, so ["a", "", " ", "b"] becomes
     * ["a", "b"]. Numbers are kept in their text form, and a null array gives an empty list.
     */
    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else buildList {
            for (index in 0 until length()) {
                val value = optString(index)
                if (value.isNotBlank()) add(value)
            }
        }

    /**
     * Central request path for everything except the catalog list and the attachment download. It
     * sends JSON, using an empty object when body is null, and adds the bearer token when
     * non-blank and the contract header when clinicalV2 is set. It returns the data object of a
     * successful response. A non-2xx status throws, and so does a success without a data object;
     * IO failures from execute propagate unchanged.
     */
    internal fun call(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null,
        clinicalV2: Boolean = false,
    ): JSONObject {
        val requestBuilder = Request.Builder()
            .url(endpoint(path))
            .header("Content-Type", "application/json")

        // The header carries the value "2". Callers such as the encounter list, accept, referrals,
        // follow-up mutations, compliance updates and sharedPatient set it.
        if (clinicalV2) {
            requestBuilder.header("X-Clinical-Contract", "2")
        }
        // A null, empty or whitespace-only token sends no Authorization header, which is how login
        // reaches its endpoint without one.
        if (!token.isNullOrBlank()) {
            requestBuilder.header("Authorization", "Bearer $token")
        }

        // The body is serialized once and reused by whichever write method is chosen below. The
        // GET branch does not attach it.
        val data = (body ?: JSONObject()).toString()
        val mediaType = "application/json".toMediaType()
        // Method names are matched exactly and case-sensitively. Any other string, including "get"
        // or "HEAD", falls through to a plain GET.
        when (method) {
            "POST" -> requestBuilder.post(data.toRequestBody(mediaType))
            "PATCH" -> requestBuilder.patch(data.toRequestBody(mediaType))
            "PUT" -> requestBuilder.put(data.toRequestBody(mediaType))
            "DELETE" -> requestBuilder.delete(data.toRequestBody(mediaType))
            else -> requestBuilder.get()
        }

        // use closes the response and its body on every exit, including the throws below.
        client.newCall(requestBuilder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // An empty or non-JSON body, such as an HTML error page, becomes an empty object. The
            // status handling below then still runs instead of failing on the parse.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val errorObj = json.optJSONObject("error")
                val code = response.code
                // Chooses between two failures. A 501, or a 404 whose error object is absent or
                // has an empty or absent message, throws FeatureUnavailableException with a fixed
                // user-facing text. The if branch has type Nothing, so message only ever comes
                // from the else branch. For example, a 404 with body {} counts as unavailable,
                // while a 404 with {"error":{"message":"not found"}} reports "not found".
                val message = if (code == 501 || (code == 404 && (errorObj == null || errorObj.optString("message") == ""))) {
                    throw FeatureUnavailableException("该服务暂未开通，请稍后再试")
                } else {
                    // A blank message, or the text "null" that optString yields for a JSON null,
                    // falls back to the numeric status. A 500 with {"error":{"message":null}}
                    // therefore throws with the message "500".
                    errorObj?.optString("message")?.takeIf { it.isNotBlank() && it != "null" }
                        ?: response.code.toString()
                }
                throw IllegalStateException(message)
            }
            // Even a 2xx must carry a data object. A success with no body, or with data as an
            // array or scalar, throws here; this holds for calls whose results are discarded too,
            // such as accept or resolveEscalation.
            return json.optJSONObject("data") ?: throw IllegalStateException("服务端返回为空")
        }
    }

    /**
     * Variant of call for endpoints whose data is an array. It sends no token and no contract
     * header, always issues GET, and has no FeatureUnavailableException case, so a 501 or a bare
     * 404 surfaces as a plain IllegalStateException carrying the status code.
     */
    private fun callArray(path: String): JSONArray {
        val requestBuilder = Request.Builder()
            .url(endpoint(path))
            .header("Content-Type", "application/json")

        client.newCall(requestBuilder.get().build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (!response.isSuccessful) {
                val message = json.optJSONObject("error")?.optString("message")
                    ?.takeIf { it.isNotBlank() && it != "null" }
                    ?: response.code.toString()
                throw IllegalStateException(message)
            }
            // Unlike call, a successful response without a data array yields an empty array
            // instead of throwing, so the catalog simply comes back empty.
            return json.optJSONArray("data") ?: JSONArray()
        }
    }

    /**
     * Runs the block in runBlocking. The blocks in this class contain no suspension points, so all
     * network work happens synchronously on the calling thread, which must be one that allows
     * blocking network I/O. Exceptions thrown inside the block reach the caller.
     */
    private fun <T> blocking(block: suspend () -> T): T = runBlocking { block() }

    // The doctor login, profile, operations and herbal-tea job requests.
    fun login(phone: String, password: String): LoginResult = blocking {
        // Login passes a null token, so no Authorization header goes out; the credentials travel
        // only in the JSON body.
        val resp = call("POST", "clinical/doctor/login", null, JSONObject().put("phone", phone).put("password", password))
        // An absent doctor object still yields a LoginResult, with empty fields. The returned
        // phone falls back to the phone the caller passed in. An absent token becomes an empty
        // string rather than an exception.
        val doctor = resp.optJSONObject("doctor") ?: JSONObject()
        LoginResult(
            token = resp.optString("token"),
            doctorId = doctor.optString("doctor_id"),
            name = doctor.optString("name"),
            phone = doctor.optString("phone", phone),
            org = doctor.optString("org"),
            role = doctor.optString("role"),
            certNo = doctor.optString("cert_no"),
        )
    }

    /**
     * Returns the profile fields for the token's doctor. Absent keys become empty strings.
     */
    fun me(token: String): RemoteMe = blocking {
        val o = call("GET", "clinical/doctor/me", token)
        RemoteMe(
            name = o.optString("name"),
            org = o.optString("org"),
            role = o.optString("role"),
            dept = o.optString("dept"),
            title = o.optString("title"),
            certNo = o.optString("cert_no"),
        )
    }

    fun opsOverview(token: String): OpsOverview = blocking {
        // The overview data object goes to parseOpsOverview, the same parser parseSnapshot uses
        // for stored snapshots.
        parseOpsOverview(call("GET", "clinical/doctor/ops/overview", token))
    }

    fun opsPatients(token: String): List<OpsProfile> = blocking {
        // items is read from the data object, and an absent or non-array items gives an empty
        // list. Any entry that is not an object makes getJSONObject throw, and the whole call
        // fails.
        val arr = call("GET", "clinical/doctor/ops/patients", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseOpsProfile(arr.getJSONObject(i))) }
    }

    fun instrument(token: String, subjectId: String): InstrumentProjection = blocking {
        // Fetches the projection for one subject and hands the data object to parseInstrument.
        parseInstrument(call("GET", "clinical/doctor/ops/patients/$subjectId/instrument", token))
    }

    fun reviewHypothesis(
        token: String,
        subjectId: String,
        hypothesisId: String,
        status: String,
        note: String = "",
    ): InstrumentHypothesisReview = blocking {
        // status is always sent. A blank note is left out of the body entirely rather than sent as
        // an empty string.
        val body = JSONObject().put("status", status)
        if (note.isNotBlank()) body.put("note", note)
        val o = call(
            "PATCH",
            "clinical/doctor/ops/patients/$subjectId/hypotheses/$hypothesisId",
            token,
            body,
        )
        // The review is read back from the response, so reviewed_at comes from the server, not
        // from the device clock.
        InstrumentHypothesisReview(
            hypothesisId = o.optString("hypothesis_id"),
            status = o.optString("status"),
            note = o.optString("note"),
            reviewedAt = o.optString("reviewed_at"),
        )
    }

    fun opsNetwork(token: String): List<CareNode> = blocking {
        // Same pattern as opsPatients: absent items give an empty list, and a non-object entry
        // aborts the call.
        val arr = call("GET", "clinical/doctor/ops/network", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseCareNode(arr.getJSONObject(i))) }
    }

    fun opsSelection(token: String): List<SelectionItem> = blocking {
        // Same items handling as opsNetwork, with each entry mapped by parseSelectionItem.
        val arr = call("GET", "clinical/doctor/ops/selection", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseSelectionItem(arr.getJSONObject(i))) }
    }

    fun teaJobs(token: String): List<RemoteTeaJob> = blocking {
        // Lists herbal-tea jobs with the same items handling. Each job is parsed by parseTeaJob,
        // so its defaults apply here too.
        val arr = call("GET", "clinical/doctor/herbal-tea/jobs", token).optJSONArray("items") ?: JSONArray()
        buildList { for (i in 0 until arr.length()) add(parseTeaJob(arr.getJSONObject(i))) }
    }

    fun advanceTeaJob(token: String, jobId: String): RemoteTeaJob = blocking {
        // Advancing only sends the action. The resulting status comes back from the server inside
        // the returned job.
        parseTeaJob(call("PATCH", "clinical/doctor/herbal-tea/jobs/$jobId", token, JSONObject().put("action", "advance")))
    }

    /** 驳回草茶任务并附上原因；返回更新后的任务。 */
    fun rejectTeaJob(token: String, jobId: String, reason: String): RemoteTeaJob = blocking {
        // reason is sent as given, even when blank, next to the reject action.
        parseTeaJob(call("PATCH", "clinical/doctor/herbal-tea/jobs/$jobId", token, JSONObject()
            .put("action", "reject").put("reason", reason)))
    }

    /**
     * An absent fulfill defaults to "decoction" and an absent status to "pending_review", so an
     * incomplete job still gets labels from RemoteTeaJob. These fallbacks apply only when the key
     * is absent, since a JSON null is read as the text "null". The price stays an integer count of
     * fen.
     */
    private fun parseTeaJob(o: JSONObject) = RemoteTeaJob(
        id = o.optString("job_id"),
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
        // Uses getJSONObject for each entry, so a non-object entry throws and fails the whole
        // list.
        val items = call("GET", "clinical/doctor/ops/devices", token).optJSONArray("items") ?: JSONArray()
        (0 until items.length()).map { parseAiDevice(items.getJSONObject(it)) }
    }

    /** 设备质量列表。 */
    fun opsDeviceQuality(token: String): List<OpsDeviceQuality> = blocking {
        // parseArray applies parseDeviceQuality to each entry, with the same throw-on-non-object
        // rule.
        parseArray(call("GET", "clinical/doctor/ops/device-quality", token).optJSONArray("items") ?: JSONArray(), ::parseDeviceQuality)
    }

    /** 真实世界数据摘要：洞察与模式，可按方法、结局、疾病筛选（空值不筛选）。 */
    fun opsRwd(token: String, days: Int, method: String = "", outcome: String = "",
               disease: String = ""): Pair<List<RwdInsight>, List<RwdPattern>> = blocking {
        // days is always in the query, and each filter is appended only when non-blank, encoded as
        // form data. For days 30, method "a b" and blank others, the path is
        // rwd-summary?days=30&method=a+b.
        val q = buildString {
            append("clinical/doctor/ops/rwd-summary?days=").append(days)
            listOf("method" to method, "outcome" to outcome, "disease" to disease).forEach { (k, v) ->
                if (v.isNotBlank()) append('&').append(k).append('=')
                    .append(java.net.URLEncoder.encode(v, "UTF-8"))
            }
        }
        val o = call("GET", q, token)
        // Both halves come from one response. An absent insights or patterns array gives an empty
        // list for that half only.
        parseArray(o.optJSONArray("insights"), ::parseRwdInsight) to
                parseArray(o.optJSONArray("patterns"), ::parseRwdPattern)
    }

    /** 医生所属机构清单。 */
    fun doctorOrgs(token: String): List<DoctorOrg> = blocking {
        // is_primary and active default to false when absent.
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
        // Returns the name from the response, empty when absent. This class keeps no record of
        // which organization is current.
        call("POST", "clinical/doctor/orgs/switch", token,
            JSONObject().put("org_id", orgId)).optString("name")
    }

    /** 套餐列表。 */
    fun opsPackages(token: String): List<OpsPackage> = blocking {
        // Packages go through parseOpsPackage; absent components or shared_components become empty
        // lists.
        parseArray(call("GET", "clinical/doctor/ops/packages", token).optJSONArray("items") ?: JSONArray(), ::parseOpsPackage)
    }

    /** 依次拉取运营各项数据，组合成带保存时间的快照并解析。 */
    fun opsSnapshot(token: String): OpsSnapshot = blocking {
        // The eight requests run one after another on the calling thread, so the total time is the
        // sum of their latencies. If any one throws, the whole snapshot fails and nothing partial
        // is returned.
        val overview = call("GET", "clinical/doctor/ops/overview", token)
        val profiles = call("GET", "clinical/doctor/ops/patients", token).optJSONArray("items") ?: JSONArray()
        val network = call("GET", "clinical/doctor/ops/network", token).optJSONArray("items") ?: JSONArray()
        val selection = call("GET", "clinical/doctor/ops/selection", token).optJSONArray("items") ?: JSONArray()
        val packages = call("GET", "clinical/doctor/ops/packages", token).optJSONArray("items") ?: JSONArray()
        val devices = call("GET", "clinical/doctor/ops/devices", token).optJSONArray("items") ?: JSONArray()
        val deviceQ = call("GET", "clinical/doctor/ops/device-quality", token).optJSONArray("items") ?: JSONArray()
        // Unlike opsRwd, no days or filter parameters are sent for this section.
        val rwd = call("GET", "clinical/doctor/ops/rwd-summary", token)
        // The keys in raw mirror what parseSnapshot reads. Renaming a key on one side only would
        // leave that section empty in restored bundles.
        val raw = JSONObject().apply {
            put("overview", overview); put("profiles", profiles); put("network", network)
            put("selection", selection); put("packages", packages); put("devices", devices)
            put("device_quality", deviceQ); put("rwd", rwd)
            // saved_at is the device's local date-time in ISO text, with no zone or offset.
            // parseSnapshot exposes it as cachedAt.
            put("saved_at", java.time.LocalDateTime.now().toString())
        }
        // The same raw object is kept and parsed, so storing raw and later calling parseSnapshot
        // on it reproduces this bundle.
        OpsSnapshot(raw, parseSnapshot(raw))
    }

    private fun parseOpsOverview(o: JSONObject): OpsOverview {
        // intel entries must be objects, because getJSONObject throws on anything else.
        val intel = o.optJSONArray("intel") ?: JSONArray()
        // stageCounts gets an entry for every OpsStage value, keyed by the enum and looked up by
        // its label. A stage the server omits, or an absent stage_counts, counts as 0. With two
        // stages labelled X and Y and stage_counts {"X":3}, the result is X→3 and Y→0.
        val stageJson = o.optJSONObject("stage_counts")
        // The six counters default to 0 when absent; date defaults to an empty string.
        return OpsOverview(
            date = o.optString("date"),
            intel = (0 until intel.length()).map { parseOpsIntel(intel.getJSONObject(it)) },
            waiting = o.optInt("waiting"),
            consulting = o.optInt("consulting"),
            signed = o.optInt("signed"),
            followUps = o.optInt("follow_ups"),
            pendingRx = o.optInt("pending_rx"),
            consults = o.optInt("consults"),
            stageCounts = OpsStage.values().associateWith { stageJson?.optInt(it.label, 0) ?: 0 },
        )
    }

    /**
     * Every field is a plain string, empty when absent.
     */
    private fun parseOpsIntel(o: JSONObject): OpsIntel = OpsIntel(
        id = o.optString("id"),
        patientId = o.optString("patient_id"),
        patientName = o.optString("patient_name"),
        layer = o.optString("layer"),
        title = o.optString("title"),
        detail = o.optString("detail"),
        tone = o.optString("tone"),
        action = o.optString("action"),
    )

    /**
     * Public so that a raw snapshot saved earlier can be turned back into an OpsBundle without
     * network access. Every section is optional: an absent overview gives null, absent arrays give
     * empty lists, and an absent or blank saved_at gives a null cachedAt.
     */
    fun parseSnapshot(raw: JSONObject): OpsBundle {
        // rwd sits one level deeper than the other sections, so insights and patterns are read
        // from inside it.
        val rwd = raw.optJSONObject("rwd")
        return OpsBundle(
            overview = raw.optJSONObject("overview")?.let { parseOpsOverview(it) },
            profiles = parseArray(raw.optJSONArray("profiles")) { parseOpsProfile(it) },
            network = parseArray(raw.optJSONArray("network")) { parseCareNode(it) },
            selection = parseArray(raw.optJSONArray("selection")) { parseSelectionItem(it) },
            packages = parseArray(raw.optJSONArray("packages")) { parseOpsPackage(it) },
            devices = parseArray(raw.optJSONArray("devices")) { parseAiDevice(it) },
            rwdInsights = parseArray(rwd?.optJSONArray("insights")) { parseRwdInsight(it) },
            rwdPatterns = parseArray(rwd?.optJSONArray("patterns")) { parseRwdPattern(it) },
            deviceQuality = parseArray(raw.optJSONArray("device_quality")) { parseDeviceQuality(it) },
            cachedAt = raw.optString("saved_at").takeIf { it.isNotBlank() },
        )
    }

    /**
     * A null array gives an empty list. Otherwise every element must be an object, since
     * getJSONObject throws and aborts the whole parse at the first non-object.
     */
    private fun <T> parseArray(a: JSONArray?, p: (JSONObject) -> T): List<T> =
        if (a == null) emptyList() else (0 until a.length()).map { p(a.getJSONObject(it)) }

    private fun parseOpsPackage(o: JSONObject): OpsPackage {
        // components entries must be objects; required and owned default to false.
        val components = o.optJSONArray("components") ?: JSONArray()
        return OpsPackage(
            id = o.optString("id"),
            name = o.optString("name"),
            tier = o.optString("tier"),
            fit = o.optString("fit"),
            price = o.optString("price"),
            benefit = o.optString("benefit"),
            components = (0 until components.length()).map { index ->
                val item = components.getJSONObject(index)
                // Each component field maps one key. Absent text keys become empty strings.
                OpsPackageComponent(
                    name = item.optString("name"),
                    kind = item.optString("kind"),
                    method = item.optString("method"),
                    domain = item.optString("domain"),
                    required = item.optBoolean("required"),
                    reason = item.optString("reason"),
                    gap = item.optString("gap"),
                    evidence = item.optString("evidence"),
                    owned = item.optBoolean("owned"),
                    noBuyAlternative = item.optString("no_buy_alternative"),
                )
            },
            burden = o.optString("burden"),
            sharedComponents = strings(o.optJSONArray("shared_components")),
        )
    }

    /**
     * Reads insights and patterns from the summary requested without any query, so no days value
     * is sent. An absent array yields an empty half.
     */
    fun opsRwdSummary(token: String): Pair<List<RwdInsight>, List<RwdPattern>> = blocking {
        val raw = call("GET", "clinical/doctor/ops/rwd-summary", token, null)
        val insightsArray = raw.optJSONArray("insights") ?: JSONArray()
        val patternsArray = raw.optJSONArray("patterns") ?: JSONArray()
        val insights = (0 until insightsArray.length()).map { parseRwdInsight(insightsArray.getJSONObject(it)) }
        val patterns = (0 until patternsArray.length()).map { parseRwdPattern(patternsArray.getJSONObject(it)) }
        insights to patterns
    }

    /**
     * Creates a referral under the contract-2 header and returns referral_id, which is empty if
     * the server omits it. expected_version carries the caller's version number, and note is
     * always sent, even when empty.
     */
    fun createReferral(
        token: String, subjectId: String, encounterId: String, expectedVersion: Int,
        fromTier: String, toTier: String, reason: String, note: String = "",
    ): String = blocking {
        val body = org.json.JSONObject().apply {
            put("subject_id", subjectId)
            put("encounter_id", encounterId)
            put("expected_version", expectedVersion)
            put("from_tier", fromTier)
            put("to_tier", toTier)
            put("reason", reason)
            put("note", note)
        }
        val resp = call("POST", "clinical/doctor/ops/referrals", token, body, clinicalV2 = true)
        resp.optString("referral_id")
    }

    fun opsReferrals(token: String, subjectId: String): List<OpsReferral> = blocking {
        // A blank subject sends no filter. Any other value is percent-encoded so characters such
        // as '&' or '=' cannot break the query string. A space becomes '+'.
        val q = if (subjectId.isBlank()) "" else "?subject_id=${URLEncoder.encode(subjectId, "UTF-8")}"
        val arr = call("GET", "clinical/doctor/ops/referrals$q", token, null, clinicalV2 = true).optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The values are passed by position, so their order must match OpsReferral's parameter
            // order.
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

    // Unknown labels fall back to a default value.
    private fun opsStageOf(label: String) = OpsStage.values().firstOrNull { it.label == label } ?: OpsStage.PREPARE
    /**
     * An absent risk is read as an empty label, which matches no entry and yields WATCH. The same
     * holds for tiers, giving COMMUNITY.
     */
    private fun opsRiskOf(label: String) = OpsRisk.values().firstOrNull { it.label == label } ?: OpsRisk.WATCH
    private fun opsTierOf(label: String) = OpsTier.values().firstOrNull { it.label == label } ?: OpsTier.COMMUNITY
    private fun opsAutonomyOf(label: String) = OpsAutonomy.values().firstOrNull { it.label == label } ?: OpsAutonomy.Reminded

    // These turn JSON objects into the ops profile and the instrument projection.
    private fun parseOpsProfile(o: JSONObject): OpsProfile {
        // intel may be absent; its three fields then become empty strings.
        val intel = o.optJSONObject("intel")
        val domains = o.optJSONArray("domains") ?: JSONArray()
        // methods entries must be objects as well. Further down this mapping, plan_version
        // defaults to 1 and gate_status to "unknown". A blank family member name becomes a fixed
        // placeholder, and an absent task source gets a fixed default text.
        val methods = o.optJSONArray("methods") ?: JSONArray()
        // planId and encounterId check isNull first because optString returns the text "null" for
        // a JSON null.
        return OpsProfile(
            patientId = o.optString("patient_id"),
            name = o.optString("name"),
            age = o.optInt("age"),
            gender = o.optString("gender"),
            conditions = strings(o.optJSONArray("conditions")),
            stage = opsStageOf(o.optString("stage")),
            day = o.optInt("day"),
            risk = opsRiskOf(o.optString("risk")),
            encounterId = if (o.isNull("encounter_id")) null else o.optString("encounter_id").takeIf { it.isNotBlank() },
            intel = OpsIntelSet(intel?.optString("total") ?: "", intel?.optString("axis") ?: "", intel?.optString("local") ?: ""),
            // Every entry must be an object; getJSONObject throws otherwise.
            domains = (0 until domains.length()).map { i ->
                val d = domains.getJSONObject(i)
                // The values are passed by position, so their order must track OpsDomain's
                // parameters.
                OpsDomain(d.optString("code"), d.optString("name"), d.optString("plain"), d.optString("state"), d.optString("value"), d.optString("source"))
            },
            methods = (0 until methods.length()).map { i ->
                val m = methods.getJSONObject(i)
                // done and total default to 0; the values are positional, as in OpsMethod's
                // parameter order.
                OpsMethod(m.optString("code"), m.optString("name"), m.optString("role"), m.optInt("done"), m.optInt("total"), m.optString("action"))
            },
            packageName = o.optString("package_name"),
            packageTier = o.optString("package_tier"),
            reversal = o.optJSONObject("reversal")?.let {
                // reversal is null when its key is absent, not an object with empty fields.
                OpsReversal(it.optString("level"), it.optString("label"), it.optString("goal"), it.optString("window"), it.optString("note"))
            },
            orgTier = opsTierOf(o.optString("org_tier")),
            orgName = o.optString("org_name"),
            familyOwner = o.optString("family_owner"),
            familyDone = o.optInt("family_done"),
            familyTotal = o.optInt("family_total"),
            familyNote = o.optString("family_note"),
            autonomy = opsAutonomyOf(o.optString("autonomy")),
            device = o.optString("device"),
            adherence = o.optInt("adherence"),
            nextReview = o.optString("next_review"),
            planId = if (o.isNull("plan_id")) null else o.optString("plan_id").takeIf { it.isNotBlank() },
            planVersion = o.optInt("plan_version", 1),
            gateStatus = o.optString("gate_status", "unknown"),
            gateReason = o.optString("gate_reason"),
            familyMembers = parseArray(o.optJSONArray("family_members")) { m ->
                OpsFamilyMember(
                    memberId = m.optString("member_id"),
                    name = m.optString("name").ifBlank { "家庭成员" },
                    alertsEnabled = m.optInt("alerts_enabled"),
                    alertsTotal = m.optInt("alerts_total"),
                )
            },
            familyTasks = parseArray(o.optJSONArray("family_tasks")) { t ->
                OpsFamilyTask(
                    taskId = t.optString("task_id"),
                    title = t.optString("title"),
                    dueDate = t.optString("due_date"),
                    done = t.optBoolean("done"),
                    owner = t.optString("owner"),
                    source = t.optString("source", "随访任务"),
                )
            },
            familyHandover = o.optJSONObject("family_handover")?.let { h ->
                OpsHandover(
                    from = opsTierOf(h.optString("from")), to = opsTierOf(h.optString("to")),
                    role = h.optString("role"), condition = h.optString("condition"), status = h.optString("status")
                )
            },
        )
    }

    /**
     * Builds the projection from several optional sub-objects. An absent sub-object yields
     * defaults rather than null for overall, tracking and sediment, so those parts are always
     * present.
     */
    private fun parseInstrument(o: JSONObject): InstrumentProjection {
        val layers = o.optJSONObject("layers")
        // The "pending_run" status default applies only when the whole overall object is absent. A
        // present object without status gives an empty string, since optString without a fallback
        // returns "".
        val overallSrc = layers?.optJSONObject("overall")
        // hdeb supplies both the domains and the gap actions. A gap action without due_in_days
        // gets 3.
        val hdeb = o.optJSONObject("hdeb")
        // Without tracking, stageIndex is 0 and totalStages is 6. With tracking but no
        // total_stages, the optInt fallback also gives 6.
        val trackingSrc = o.optJSONObject("tracking")
        // Without sediment, the counts are 0. latest_signed_at becomes null when it is blank or
        // the text "null".
        val sedimentSrc = o.optJSONObject("sediment")
        // Ring ratios are clamped into 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0. Hypotheses
        // without a status are treated as "proposed".
        return InstrumentProjection(
            subjectId = o.optString("subject_id"),
            encounterId = o.optString("encounter_id"),
            stage = o.optString("stage"),
            rings = parseArray(o.optJSONArray("rings")) { r ->
                InstrumentRing(r.optString("key"), r.optString("name"), r.optString("status"), r.optDouble("ratio").toFloat().coerceIn(0f, 1f), r.optString("drilldown"))
            },
            overall = InstrumentOverall(
                overallSrc?.optString("status") ?: "pending_run",
                overallSrc?.optString("statement") ?: "",
                overallSrc?.optString("goal") ?: "",
                overallSrc?.optString("stage") ?: "",
                overallSrc?.optString("burden") ?: "",
                overallSrc?.optInt("evidence_count") ?: 0,
                overallSrc?.optString("algorithm_version") ?: "",
                overallSrc?.optString("run_id")?.takeIf { it.isNotBlank() && it != "null" },
            ),
            axis = parseArray(layers?.optJSONArray("axis")) { h ->
                InstrumentHypothesis(
                    h.optString("hypothesis_id"),
                    h.optString("statement"),
                    h.optString("status", "proposed"),
                    strings(h.optJSONArray("evidence_refs")),
                    strings(h.optJSONArray("counter_refs")),
                    strings(h.optJSONArray("confounder_refs")),
                    h.optString("algorithm_version"),
                    h.optString("review_note"),
                    h.optString("reviewed_at").takeIf { it.isNotBlank() && it != "null" },
                )
            },
            local = parseArray(layers?.optJSONArray("local")) { l ->
                val win = l.optJSONObject("window")
                // window may be absent; start and end then become empty strings.
                InstrumentLocalIssue(
                    l.optString("issue_id"),
                    l.optString("metric"),
                    l.optString("statement"),
                    win?.optString("start_at") ?: "",
                    win?.optString("end_at") ?: "",
                    strings(l.optJSONArray("evidence_refs")),
                    l.optString("conclusion_status"),
                    l.optString("algorithm_version"),
                )
            },
            domains = parseArray(hdeb?.optJSONArray("domains")) { d ->
                OpsDomain(d.optString("code"), d.optString("name"), d.optString("plain"), d.optString("state"), d.optString("value"), d.optString("source"))
            },
            gapActions = parseArray(hdeb?.optJSONArray("gaps")) { g ->
                InstrumentGapAction(
                    g.optString("code"), g.optString("name"), g.optString("type"),
                    g.optString("action_title"), g.optString("method"), g.optInt("due_in_days", 3)
                )
            },
            methods = parseArray(o.optJSONArray("methods")) { m ->
                InstrumentMethod(m.optString("code"), m.optString("name"), m.optString("role"), m.optInt("done"), m.optInt("total"),
                    parseArray(m.optJSONArray("tasks")) { t ->
                        InstrumentMethodTask(t.optString("task_id"), t.optString("title"), t.optString("due_date"), t.optBoolean("done"))
                    }
                )
            },
            tracking = InstrumentTracking(
                stageIndex = trackingSrc?.optInt("stage_index") ?: 0,
                stageLabel = trackingSrc?.optString("stage_label") ?: "",
                totalStages = trackingSrc?.optInt("total_stages", 6) ?: 6,
                milestones = parseArray(trackingSrc?.optJSONArray("milestones")) { m ->
                    InstrumentMilestone(m.optString("stage"), m.optString("label"), m.optString("state", "pending"))
                },
                nextReview = trackingSrc?.optString("next_review") ?: "",
            ),
            sediment = InstrumentSediment(
                signedCount = sedimentSrc?.optInt("signed_count") ?: 0,
                latestVersion = sedimentSrc?.optInt("latest_version") ?: 0,
                latestSignedAt = sedimentSrc?.optString("latest_signed_at")?.takeIf { it.isNotBlank() && it != "null" },
                pendingReview = sedimentSrc?.optInt("pending_review") ?: 0,
            ),
            governance = o.optString("governance"),
        )
    }

    /**
     * tier goes through opsTierOf, so an unknown tier label lands on COMMUNITY. capabilities drops
     * blank entries.
     */
    private fun parseCareNode(o: JSONObject): CareNode =
        CareNode(
            tier = opsTierOf(o.optString("tier")),
            name = o.optString("name"),
            area = o.optString("area"),
            role = o.optString("role"),
            capabilities = strings(o.optJSONArray("capabilities")),
            pay = o.optString("pay"),
            // Each entry of "today" is a two-element array; entries that are not arrays are skipped.
            today = (0 until (o.optJSONArray("today") ?: JSONArray()).length()).mapNotNull { i ->
                val pair = (o.optJSONArray("today") ?: JSONArray()).optJSONArray(i)
                // optString past the end of a pair gives "", so ["09:00"] maps to ("09:00", "").
                pair?.let { p -> Pair(p.optString(0), p.optString(1)) }
            },
            contactPhone = o.optString("contact_phone"),
            address = o.optString("address"),
            mapUri = o.optString("map_uri"),
            orgId = o.optString("org_id"),
            staffRole = o.optString("staff_role"),
            familyRole = o.optString("family_role"),
        )

    /**
     * orgId is encoded as a single path segment. date is appended only when non-blank.
     */
    fun opsSlots(token: String, orgId: String, date: String = ""): OpsSlotPlan =
        blocking {
            val query = buildString {
                append("clinical/doctor/ops/network/")
                append(URLEncoder.encode(orgId, "UTF-8"))
                append("/slots")
                if (date.isNotBlank()) append("?date=").append(URLEncoder.encode(date, "UTF-8"))
            }
            // The plan's date is read from the response, so a call with a blank date still learns
            // which day the slots belong to. remaining defaults to 0 per slot.
            val data = call("GET", query, token)
            OpsSlotPlan(
                date = data.optString("date"),
                items = parseArray(data.optJSONArray("items")) { item ->
                    OpsSlot(item.optString("time"), item.optInt("remaining"), item.optString("status"))
                },
                note = data.optString("note"),
            )
        }

    /**
     * primary and owned default to false. All other fields are plain strings, empty when absent.
     */
    private fun parseSelectionItem(o: JSONObject): SelectionItem =
        SelectionItem(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = o.optString("kind"),
            category = o.optString("category"),
            method = o.optString("method"),
            domain = o.optString("domain"),
            evidence = o.optString("evidence"),
            price = o.optString("price"),
            reason = o.optString("reason"),
            caution = o.optString("caution"),
            gapKind = o.optString("gap_kind"),
            gap = o.optString("gap"),
            primary = o.optBoolean("primary"),
            alternativeOf = o.optString("alternative_of"),
            notChosenReason = o.optString("not_chosen_reason"),
            owned = o.optBoolean("owned"),
            noBuyAlternative = o.optString("no_buy_alternative"),
        )

    /**
     * candidates become an empty list when absent, and pipeline is null when absent. The five
     * pipeline counters are passed by position.
     */
    private fun parseAiDevice(o: JSONObject): AiDevice =
        AiDevice(
            id = o.optString("id"),
            name = o.optString("name"),
            kind = o.optString("kind"),
            status = o.optString("status"),
            capabilities = strings(o.optJSONArray("capabilities")),
            today = o.optString("today"),
            governance = o.optString("governance"),
            candidates = parseArray(o.optJSONArray("candidates")) { c ->
                AiCandidate(
                    id = c.optString("id"),
                    patientName = c.optString("patient_name"),
                    source = c.optString("source"),
                    summary = c.optString("summary"),
                    evidenceCount = c.optInt("evidence_count"),
                    status = c.optString("status"),
                    note = c.optString("note"),
                )
            },
            pipeline = o.optJSONObject("pipeline")?.let { p ->
                AiPipeline(p.optInt("collected"), p.optInt("drafted"),
                    p.optInt("pending_sign"), p.optInt("signed"), p.optInt("rwd"))
            },
        )

    /**
     * availability is null when absent or JSON null, which keeps "no value" distinct from 0. The
     * other counts default to 0.
     */
    private fun parseDeviceQuality(o: JSONObject): OpsDeviceQuality =
        OpsDeviceQuality(
            sourceType = o.optString("source_type"),
            label = o.optString("label"),
            total = o.optInt("total"),
            qualified = o.optInt("qualified"),
            suspect = o.optInt("suspect"),
            availability = if (o.isNull("availability")) null else o.optInt("availability"),
            vendorDerived = o.optInt("vendor_derived"),
            lastAt = o.optString("last_at"),
            reasons = parseArray(o.optJSONArray("reasons")) {
                // Each reason pairs its text with a count, 0 when absent.
                OpsQualityReason(it.optString("reason"), it.optInt("count"))
            },
        )

    /**
     * Plain string fields, empty when absent.
     */
    private fun parseRwdInsight(o: JSONObject): RwdInsight =
        RwdInsight(
            id = o.optString("id"),
            label = o.optString("label"),
            value = o.optString("value"),
            detail = o.optString("detail"),
        )

    /**
     * cases defaults to 0; the other fields are strings.
     */
    private fun parseRwdPattern(o: JSONObject): RwdPattern =
        RwdPattern(
            name = o.optString("name"),
            cases = o.optInt("cases"),
            response = o.optString("response"),
            method = o.optString("method"),
        )

    fun encounters(token: String, scope: String = "all"): List<RemoteEncounter> =
        blocking {
            // scope goes into the status query as given and defaults to "all". The positional true
            // is the clinicalV2 flag.
            val array = call("GET", "clinical/doctor/encounters?status=$scope", token, null, true)
                .optJSONArray("items") ?: JSONArray()
            (0 until array.length()).map { parseEncounter(array.getJSONObject(it)) }
        }

    fun trends(token: String): List<RemoteTrendPoint> =
        blocking {
            val array = call("GET", "clinical/doctor/trends", token).optJSONArray("items") ?: JSONArray()
            (0 until array.length()).mapNotNull { index ->
                val item = array.getJSONObject(index)
                val day = item.optString("day")
                // The NaN fallback marks an absent or non-numeric sleep_hours. Such points are
                // dropped, together with points whose day is blank.
                val sleep = item.optDouble("sleep_hours", Double.NaN)
                if (day.isBlank() || sleep.isNaN()) {
                    null
                } else {
                    // awakenings and hrv default to 0. subjectId may be an empty string.
                    RemoteTrendPoint(
                        subjectId = item.optString("subject_id"),
                        day = day,
                        sleepHours = sleep.toFloat(),
                        awakenings = item.optInt("awakenings", 0),
                        hrv = item.optInt("hrv", 0),
                    )
                }
            }
        }

    fun records(token: String): List<RemoteRecord> =
        blocking {
            // Each record is mapped by parseRecord; a non-object entry fails the list.
            val array = call("GET", "clinical/doctor/records", token).optJSONArray("items") ?: JSONArray()
            (0 until array.length()).map { parseRecord(array.getJSONObject(it)) }
        }

    // Clinical API calls for prescriptions, compliance flags, encounter acceptance, review and pricing queues,
    // and Rx orders.
    // ── 处方 / 合规 ──────────────────────────────────────────

    fun prescriptions(token: String): List<RemoteRx> = blocking {
        val items = call("GET", "clinical/doctor/prescriptions", token).optJSONArray("items") ?: JSONArray()
        // List(n) calls getJSONObject for each index, so one non-object entry fails the whole
        // list.
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    // Missing flags default to enabled.
    private fun parseCompliance(data: JSONObject): ComplianceFlags =
        ComplianceFlags(data.optBoolean("internet_hospital", true), data.optBoolean("online_prescription", true),
            data.optBoolean("third_party_drug_platform", true), data.optBoolean("cross_border_platform", true),
            data.optBoolean("privacy_computing", true))
    fun compliance(token: String): ComplianceFlags = blocking {
        // Flags absent from the response read as enabled, following parseCompliance.
        parseCompliance(call("GET", "clinical/doctor/admin/compliance", token))
    }
    fun updateCompliance(token: String, flags: ComplianceFlags, reason: String): ComplianceFlags = blocking {
        // All five flags and the reason are sent together, so every call writes the full set.
        val body = JSONObject().put("internet_hospital", flags.internetHospital)
            .put("online_prescription", flags.onlinePrescription)
            .put("third_party_drug_platform", flags.thirdPartyDrugPlatform)
            .put("cross_border_platform", flags.crossBorderPlatform)
            .put("privacy_computing", flags.privacyComputing).put("reason", reason)
        // Sent as PUT with the contract header, the positional true. The stored flags are parsed
        // back with the same default-true rule.
        parseCompliance(call("PUT", "clinical/doctor/admin/compliance", token, body, true))
    }

    // ── 接诊 / 审方 / 药师配药 ───────────────────────────────

    fun accept(token: String, encounterId: String, expectedVersion: Int) = blocking {
        // The positional true is clinicalV2. The trailing Unit discards the response, though call
        // still requires a data object in it.
        call("POST", "clinical/doctor/encounters/$encounterId/accept", token,
            JSONObject().put("expected_version", expectedVersion), true); Unit
    }
    fun reviewQueue(token: String): List<RemoteRx> = blocking {
        val items = call("GET", "clinical/doctor/review-queue", token).optJSONArray("items") ?: JSONArray()
        // Same parsing as prescriptions, applied to the review queue.
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    fun pricingQueue(token: String): List<RemoteRx> = blocking {
        val items = call("GET", "clinical/doctor/pricing-queue", token).optJSONArray("items") ?: JSONArray()
        // Same parsing as prescriptions, applied to the pricing queue.
        List(items.length()) { parseRx(items.getJSONObject(it)) }
    }
    fun review(token: String, prescriptionId: String, decision: String, note: String, amountFen: Int = 0): RemoteRx = blocking {
        // decision is always sent.
        val body = JSONObject().put("decision", decision)
        if (note.isNotBlank()) body.put("note", note)
        // amount_fen is sent only when positive, so 0 or a negative amount is left out of the
        // body.
        if (amountFen > 0) body.put("amount_fen", amountFen)
        // The updated prescription is parsed from the response.
        parseRx(call("POST", "clinical/doctor/prescriptions/$prescriptionId/review", token, body))
    }
    fun rxOrders(token: String, status: String? = null): List<RemoteRxOrder> = blocking {
        // A null or blank status requests the unfiltered order list.
        val path = if (!status.isNullOrBlank()) "clinical/doctor/rx-orders?status=$status" else "clinical/doctor/rx-orders"
        // A non-blank status is placed into the query as given.
        val items = call("GET", path, token).optJSONArray("items") ?: JSONArray()
        List(items.length()) { parseRxOrder(items.getJSONObject(it)) }
    }
    fun advanceOrder(token: String, orderId: String, status: String, note: String): RemoteRxOrder = blocking {
        // status names the target state. A blank note is left out of the body.
        val body = JSONObject().put("status", status)
        if (note.isNotBlank()) body.put("note", note)
        parseRxOrder(call("POST", "clinical/doctor/rx-orders/$orderId/status", token, body))
    }
    /**
     * note becomes null when blank or the text "null". The other fields stay strings, empty when
     * absent.
     */
    private fun parseRxOrder(json: JSONObject): RemoteRxOrder = RemoteRxOrder(
        id = json.optString("order_id"), prescriptionId = json.optString("prescription_id"),
        subjectId = json.optString("subject_id"), addressText = json.optString("address_text"),
        status = json.optString("status"),
        note = json.optString("note").takeIf { it.isNotBlank() && it != "null" },
        createdAt = json.optString("created_at"), updatedAt = json.optString("updated_at"))

    // Clinical doctor endpoints for follow-ups, supplement requests, encounter outcomes,
    // escalations, care threads, care messages and plan changes.
    fun followUps(token: String): List<RemoteFollowUpTask> = blocking {
        // Requested with the contract header. Each task goes through parseFollowUpTask.
        val json = call("GET", "clinical/doctor/followups", token, null, true)
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { parseFollowUpTask(arr.getJSONObject(it)) }
    }

    /** 为就诊提交补充检查请求：项目列表，备注非空时一并提交。 */
    fun createSupplementRequest(
        token: String, encounterId: String, items: List<String>, note: String,
    ) = blocking {
        val body = JSONObject().apply {
            // items is copied into a JSON array in list order; an empty list sends [].
            put("items", JSONArray(items))
            if (note.isNotBlank()) put("note", note)
        }
        call("POST", "clinical/doctor/encounters/$encounterId/supplement-requests", token, body)
        // The response is discarded after call has checked it, so the method returns Unit.
        Unit
    }

    fun outcome(token: String, encounterId: String): RemoteOutcome = blocking {
        val json = call("GET", "clinical/doctor/encounters/$encounterId/outcome", token, null)
        // outcome_score becomes 0 and the two flags false when absent.
        RemoteOutcome(
            encounterId = json.optString("encounter_id"),
            subjectId = json.optString("subject_id"),
            outcomeScore = json.optInt("outcome_score"),
            outcomeNote = json.optString("outcome_note"),
            adverseReaction = json.optBoolean("adverse_reaction"),
            adverseDetail = json.optString("adverse_detail"),
            redFlag = json.optBoolean("red_flag"),
            reportedAt = json.optString("reported_at"),
        )
    }

    fun escalations(token: String, status: String = "open"): List<RemoteEscalation> = blocking {
        // status defaults to "open" and is placed into the query as given.
        val json = call("GET", "clinical/doctor/escalations?status=$status", token, null)
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // sla_due_at and auto_escalated_at become null when blank or the text "null".
            // reminder_count defaults to 0, and overdue to false.
            RemoteEscalation(
                id = o.optString("escalation_id"),
                encounterId = o.optString("encounter_id"),
                subjectId = o.optString("subject_id"),
                ruleKey = o.optString("rule_key"),
                severity = o.optString("severity"),
                detail = o.optString("detail"),
                status = o.optString("status"),
                createdAt = o.optString("created_at"),
                slaDueAt = o.optString("sla_due_at").let { if (it.isBlank() || it == "null") null else it },
                overdue = o.optBoolean("overdue"),
                autoEscalatedAt = o.optString("auto_escalated_at").let { if (it.isBlank() || it == "null") null else it },
                reminderCount = o.optInt("reminder_count"),
            )
        }
    }

    fun resolveEscalation(token: String, id: String, note: String) = blocking {
        // A blank note sends an empty JSON object.
        val body = JSONObject().apply { if (note.isNotBlank()) put("note", note) }
        call("POST", "clinical/doctor/escalations/$id/resolve", token, body)
        Unit
    }

    /** 医生已读：标记该会话为已读。 */
    fun markCareThreadRead(token: String, threadId: String) = blocking {
        // The body is an empty object; only the thread id in the path varies.
        call("POST", "clinical/doctor/care-threads/$threadId/read", token, JSONObject())
        Unit
    }

    /**
     * readAt becomes null for an empty read_at and for a JSON null, which optString reads as
     * "null". templateId stays an empty string when absent.
     */
    internal fun parseCareMessage(m: JSONObject) = RemoteCareMessage(
        messageId = m.optString("message_id"),
        senderRole = m.optString("sender_role"),
        messageType = m.optString("message_type"),
        templateId = m.optString("template_id"),
        body = m.optString("body"),
        createdAt = m.optString("created_at"),
        readAt = m.optString("read_at").let { if (it.isBlank() || it == "null") null else it },
    )

    fun careThreads(token: String, subjectId: String = ""): List<RemoteCareThread> = blocking {
        // Passes subjectId and token to loadCareThreads. The empty subjectId default is forwarded
        // unchanged.
        loadCareThreads(subjectId, token)
    }

    /** 留痕未读总数。 */
    fun careUnread(token: String): Int = blocking {
        // Reads total from the data object, 0 when absent.
        call("GET", "clinical/doctor/care-unread", token, null).optInt("total")
    }

    /** 计划变更列表。 */
    fun planChanges(token: String, subjectId: String): List<RemotePlanChange> = blocking {
        val json = call(
            "GET",
            "clinical/doctor/plan-changes?subject_id=$subjectId",
            token,
            body = null,
        )
        val arr = json.optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // changes stays the raw JSONArray, or null, for callers to read. ack_at maps to null
            // when blank or "null".
            RemotePlanChange(
                changeId = o.optString("change_id"),
                fromVersion = o.optInt("from_version"),
                toVersion = o.optInt("to_version"),
                changes = o.optJSONArray("changes"),
                signedBy = o.optString("signed_by"),
                createdAt = o.optString("created_at"),
                ackAt = o.optString("ack_at").let { if (it.isBlank() || it == "null") null else it },
            )
        }
    }

    // A blank or literal "null" ack_at means the advice has not been acknowledged yet.
    fun advices(token: String, subjectId: String): List<RemoteAdvice> = blocking {
        val arr = call("GET", "clinical/doctor/advices?subject_id=$subjectId", token)
            .optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The values are positional, in RemoteAdvice's order. ack_at goes through ifBlank and
            // then takeIf, so both "" and "null" become null.
            RemoteAdvice(
                o.optString("advice_id"), o.optString("encounter_id"),
                o.optString("subject_id"), o.optString("summary"),
                o.optString("body"), o.optString("created_at"),
                o.optString("ack_at").ifBlank { null }?.takeIf { it != "null" },
            )
        }
    }

    // Only the first 50 changes are sent.
    fun createPlanChange(
        token: String, planId: String, subjectId: String, encounterId: String,
        fromVersion: Int, toVersion: Int, changes: List<PlanChangeItem>,
    ): RemotePlanChange = blocking {
        // subject_id is always sent.
        val body = JSONObject().put("subject_id", subjectId)
        // encounter_id is included only when non-blank.
        if (encounterId.isNotBlank()) body.put("encounter_id", encounterId)
        body.put("from_version", fromVersion)
        body.put("to_version", toVersion)
        val arr = JSONArray()
        // A list of 60 items sends the first 50 in list order, and the other 10 are dropped
        // without error.
        changes.take(50).forEach {
            arr.put(
                JSONObject().put("item", it.item).put("action", it.action)
                    .put("before", it.before).put("after", it.after).put("reason", it.reason))
        }
        body.put("changes", arr)
        // planId goes into the path as given.
        val out = call("POST", "clinical/doctor/plans/$planId/changes", token, body)
        // The created change is read back by position, with ack_at null when blank or "null".
        RemotePlanChange(
            out.optString("change_id"), out.optInt("from_version"), out.optInt("to_version"),
            out.optJSONArray("changes"), out.optString("signed_by"),
            out.optString("created_at"), out.optString("ack_at").ifBlank { null }?.takeIf { it != "null" },
        )
    }

    fun messageTemplates(token: String, role: String = "doctor"): List<RemoteMessageTemplate> = blocking {
        // role defaults to "doctor" and goes into the query as given.
        val arr = call("GET", "clinical/message-templates?role=$role", token)
            .optJSONArray("items") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // The five values are passed by position, in RemoteMessageTemplate's order.
            RemoteMessageTemplate(o.optString("template_id"), o.optString("role"),
                o.optString("category"), o.optString("title"), o.optString("body"))
        }
    }

    // Body and template are optional; the message is visible to both sides.
    fun sendCareMessage(token: String, subjectId: String, encounterId: String, body: String, templateId: String = ""): RemoteCareThread = blocking {
        val payload = JSONObject().put("subject_id", subjectId).put("encounter_id", encounterId)
        // With both body and templateId blank, only the subject, the encounter and visibility are
        // sent.
        if (body.isNotBlank()) payload.put("body", body)
        if (templateId.isNotBlank()) payload.put("template_id", templateId)
        payload.put("visibility", "both")
        // The response is parsed as a full thread. unread_count defaults to 0, last_message_at
        // becomes null when blank or "null", and each message goes through parseCareMessage.
        val out = call("POST", "clinical/doctor/care-threads", token, payload)
        val arr = out.optJSONArray("messages") ?: JSONArray()
        RemoteCareThread(out.optString("thread_id"), out.optString("encounter_id"), out.optString("subject_id"),
            out.optInt("unread_count"), out.optString("last_message_at").ifBlank { null }?.takeIf { it != "null" },
            (0 until arr.length()).map { i -> parseCareMessage(arr.getJSONObject(i)) })
    }

    fun setFollowUpDone(token: String, taskId: String, done: Boolean, expectedVersion: Int): RemoteFollowUpTask = blocking {
        // done and expected_version travel with the contract header. The updated task is parsed
        // from the response.
        parseFollowUpTask(call("POST", "clinical/doctor/followups/$taskId/done", token, JSONObject().put("done", done).put("expected_version", expectedVersion), clinicalV2 = true))
    }

    fun createFollowUpTask(token: String, encounterId: String, expectedVersion: Int, title: String, method: String, dueDate: String): RemoteFollowUpTask = blocking {
        // Creates a task under the encounter with the encounter's expected version. The new task
        // is read back through parseFollowUpTask.
        parseFollowUpTask(call("POST", "clinical/doctor/encounters/$encounterId/followups", token,
            JSONObject().put("title", title).put("method", method).put("due_date", dueDate).put("expected_version", expectedVersion), clinicalV2 = true))
    }

    fun updateFollowUpTask(
        token: String,
        taskId: String,
        expectedVersion: Int,
        title: String,
        method: String,
        dueDate: String
    ): RemoteFollowUpTask = blocking {
        // All four fields are sent on every update, so title, method and due date are written
        // together.
        val body = JSONObject().put("title", title)
            .put("method", method)
            .put("due_date", dueDate)
            .put("expected_version", expectedVersion)
        // PATCH with the contract header, the positional true.
        parseFollowUpTask(call("PATCH", "clinical/doctor/followups/$taskId", token, body, true))
    }

    fun deleteFollowUpTask(token: String, taskId: String, expectedVersion: Int, reason: String): Unit =
        blocking {
            // The DELETE request carries a JSON body with the version and the reason.
            val body = JSONObject().put("expected_version", expectedVersion).put("reason", reason)
            // The Unit return type makes the block's result Unit, which discards the response
            // data.
            call("DELETE", "clinical/doctor/followups/$taskId", token, body, true)
        }

    fun registerPatient(
        token: String,
        name: String,
        gender: String,
        age: Int,
        chief: String,
        historyTags: List<String> = emptyList(),
        diseaseId: String? = null
    ): RemoteEncounter = blocking {
        // name, gender, age and chief are always sent.
        val body = JSONObject()
            .put("name", name).put("gender", gender).put("age", age).put("chief", chief)
        // Optional fields are only sent when present
        if (historyTags.isNotEmpty()) {
            val arr = JSONArray()
            // History tags keep their list order.
            historyTags.forEach { arr.put(it) }
            body.put("history_tags", arr)
        }
        // A null or blank diseaseId is omitted.
        if (!diseaseId.isNullOrBlank()) {
            body.put("disease_id", diseaseId)
        }
        // The created encounter is parsed with parseEncounter.
        parseEncounter(call("POST", "clinical/doctor/patients", token, body))
    }

    fun submitCapture(token: String, encounterId: String, tasks: JSONArray, offline: Boolean): CaptureSubmission =
        blocking {
            // tasks is forwarded exactly as the caller built it, next to the offline flag.
            val body = JSONObject().put("tasks", tasks).put("offline", offline)
            val json = call(
                "POST", "clinical/doctor/encounters/$encounterId/capture/submit",
                token, body
            )
            // Counts default to 0, and idempotent defaults to false when absent.
            CaptureSubmission(
                submissionId = json.optString("submission_id"),
                payloadHash = json.optString("payload_hash"),
                submittedAt = json.optString("submitted_at"),
                doneCount = json.optInt("done_count"),
                blockedCount = json.optInt("blocked_count"),
                idempotent = json.optBoolean("idempotent")
            )
        }

    fun saveConsent(
        token: String,
        subjectId: String,
        scope: String,
        granted: Boolean,
        policyVersion: String = "doctor-consent-v1"
    ): JSONObject = blocking {
        // policy_version defaults to "doctor-consent-v1".
        val body = JSONObject()
            .put("subject_id", subjectId)
            .put("scope", scope)
            .put("granted", granted)
            .put("policy_version", policyVersion)
        // Returns the raw data object rather than a typed result. The path is not under the
        // clinical prefix.
        call("POST", "privacy/consents", token, body)
    }

    fun exams(token: String): List<RemoteExam> = blocking {
        val json = call("GET", "clinical/doctor/exams", token)
        // Each exam goes through parseExam, and a non-object entry fails the list.
        val items = json.optJSONArray("items") ?: JSONArray()
        (0 until items.length()).map { index -> parseExam(items.getJSONObject(index)) }
    }

    fun saveExam(
        token: String,
        encounterId: String,
        fourExam: List<FourExam>,
        hdeb: List<HdebDomain>
    ): RemoteExam = blocking {
        // The body comes from examPayloadJson; the saved exam is parsed back.
        val json = call(
            method = "POST",
            path = "clinical/doctor/encounters/$encounterId/exam",
            token = token,
            body = examPayloadJson(fourExam, hdeb)
        )
        parseExam(json)
    }

    /**
     * Builds the exam body. Each four-exam entry keeps its findings as an array. HDEB domains are
     * flattened into one entry per item that repeats the domain name, so two domains with 2 and 3
     * items give five hdeb entries.
     */
    internal fun examPayloadJson(fourExam: List<FourExam>, hdeb: List<HdebDomain>): JSONObject {
        return JSONObject()
            .put(
                "four_exam",
                JSONArray().also { arr ->
                    fourExam.forEach { exam ->
                        arr.put(
                            JSONObject()
                                .put("kind", exam.kind)
                                .put("findings", JSONArray(exam.findings))
                                .put("quality_tone", exam.qualityTone)
                                .put("source", exam.source)
                        )
                    }
                }
            )
            .put(
                "hdeb",
                JSONArray().also { arr ->
                    // One flat entry per item, tagged with its domain
                    hdeb.forEach { domain ->
                        domain.items.forEach { item ->
                            arr.put(
                                JSONObject()
                                    .put("domain", domain.domain)
                                    .put("label", item.label)
                                    .put("value", item.value)
                                    .put("available", item.available)
                            )
                        }
                    }
                }
            )
    }

    fun sharedPatient(token: String, subjectId: String): SharedPatient = blocking {
        // Collects data about one subject from a single contract-2 response. Each section array
        // becomes an empty list when absent, while non-object entries make getJSONObject throw.
        val json = call("GET", "clinical/doctor/patients/$subjectId/shared", token, clinicalV2 = true)
        // An absent subject object falls back to the requested subjectId and a fixed placeholder
        // name.
        val subject = json.optJSONObject("subject") ?: JSONObject()
        val bindings = json.optJSONArray("device_bindings") ?: JSONArray()
        val observations = json.optJSONArray("observations") ?: JSONArray()
        val evidence = json.optJSONArray("evidence") ?: JSONArray()
        val safety = json.optJSONArray("safety_reports") ?: JSONArray()
        val encounters = json.optJSONArray("encounters") ?: JSONArray()
        val records = json.optJSONArray("records") ?: JSONArray()
        val prescriptions = json.optJSONArray("prescriptions") ?: JSONArray()
        val followUps = json.optJSONArray("follow_ups") ?: JSONArray()
        // exam is null when absent or JSON null, because the cast to JSONObject fails. An absent
        // attachments array gives a length of 0, so the !! inside never runs.
        SharedPatient(
            subjectId = subject.optString("subject_id", subjectId),
            name = subject.optString("name", "患者"),
            bindings = List(bindings.length()) { i ->
                bindings.getJSONObject(i).let {
                    // firmware and sdk_version become null when blank or "null". The values are
                    // positional, in RemoteBinding's order.
                    RemoteBinding(it.optString("vendor"), it.optString("model"), it.optString("serial_no"),
                        it.optString("firmware").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("sdk_version").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("bound_at"))
                }
            },
            metrics = List(observations.length()) { i ->
                observations.getJSONObject(i).let { item ->
                    val points = item.optJSONArray("points") ?: JSONArray()
                    // unit_code and latest_at become null when blank or "null". Every point must
                    // be an object, and its quality_code becomes null in the same cases.
                    RemoteMetric(
                        metric = item.optString("metric"),
                        unitCode = item.optString("unit_code").takeUnless { it.isBlank() || it == "null" },
                        vendorDerived = item.optBoolean("vendor_derived"),
                        latestAt = item.optString("latest_at").takeUnless { it.isBlank() || it == "null" },
                        count = item.optInt("count"),
                        points = List(points.length()) { p ->
                            points.getJSONObject(p).let { point ->
                                RemoteMetricPoint(
                                    point.optString("observed_at"),
                                    point.optString("value"),
                                    point.optString("quality_code").takeUnless { it.isBlank() || it == "null" },
                                )
                            }
                        },
                    )
                }
            },
            evidence = List(evidence.length()) { i ->
                evidence.getJSONObject(i).let {
                    // domain, hdeb_status and review_conclusion become null when blank or "null".
                    // The other four values stay strings.
                    RemoteEvidence(it.optString("claim_id"), it.optString("statement"), it.optString("source"),
                        it.optString("observed_at"), it.optString("domain").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("hdeb_status").takeUnless { value -> value.isBlank() || value == "null" },
                        it.optString("review_conclusion").takeUnless { value -> value.isBlank() || value == "null" })
                }
            },
            safetyReports = List(safety.length()) { i ->
                safety.getJSONObject(i).let { item ->
                    RemoteSafetyReport(
                        id = item.optString("report_id"),
                        scope = item.optString("scope"),
                        category = item.optString("category"),
                        severity = item.optString("severity"),
                        occurredAt = item.optString("occurred_at").takeUnless { it.isBlank() || it == "null" },
                        description = item.optString("description"),
                        currentState = item.optString("current_state").takeUnless { it.isBlank() || it == "null" },
                        status = item.optString("status"),
                        resolutionNote = item.optString("resolution_note").takeUnless { it.isBlank() || it == "null" },
                        createdAt = item.optString("created_at"),
                    )
                }
            },
            encounters = List(encounters.length()) { i -> parseEncounter(encounters.getJSONObject(i)) },
            records = List(records.length()) { i -> parseRecord(records.getJSONObject(i)) },
            prescriptions = List(prescriptions.length()) { i -> parseRx(prescriptions.getJSONObject(i)) },
            followUps = List(followUps.length()) { i -> parseFollowUpTask(followUps.getJSONObject(i)) },
            exam = (json.opt("exam") as? JSONObject)?.let(::parseExam),
            attachments = json.optJSONArray("attachments").let { array ->
                List(array?.length() ?: 0) { index -> parseAttachment(array!!.getJSONObject(index)) }
            },
        )
    }

    /**
     * version is coerced to at least 1, so an absent, 0 or negative version becomes 1. subjectName
     * becomes null when blank or "null", while the other text fields map those cases to empty
     * strings.
     */
    private fun parseEncounter(json: JSONObject): RemoteEncounter = RemoteEncounter(
        id = json.optString("encounter_id"),
        subjectId = json.optString("subject_id"),
        subjectName = json.optString("subject_name").takeUnless { it.isBlank() || it == "null" },
        subjectSex = json.optString("subject_sex").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        subjectAge = json.optInt("subject_age", 0),
        org = json.optString("org"),
        status = json.optString("status"),
        version = json.optInt("version", 1).coerceAtLeast(1),
        reason = json.optString("reason"),
        chiefComplaint = json.optString("chief_complaint").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        presentIllness = json.optString("present_illness").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        pastHistory = json.optString("past_history").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        medication = json.optString("medication").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        questions = strings(json.optJSONArray("questions")),
        symptomDiary = json.optString("symptom_diary").takeUnless { it.isBlank() || it == "null" }.orEmpty(),
        evidenceRefs = strings(json.optJSONArray("evidence_refs")),
        documents = strings(json.optJSONArray("documents")),
        diseaseId = json.optString("disease_id"),
        createdAt = json.optString("created_at"),
        signedAt = json.optString("signed_at").takeUnless { it.isBlank() || it == "null" },
    )

    /**
     * outcomeScore is null unless the key is present and non-null, so a real 0 stays distinct from
     * no score. version is coerced to at least 1.
     */
    private fun parseFollowUpTask(json: JSONObject): RemoteFollowUpTask = RemoteFollowUpTask(
        id = json.optString("task_id"),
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

    /**
     * size is an Int and defaults to 0. name is read from file_name.
     */
    private fun parseAttachment(json: JSONObject): RemoteAttachment = RemoteAttachment(
        id = json.optString("attachment_id"),
        encounterId = json.optString("encounter_id"),
        name = json.optString("file_name"),
        mime = json.optString("mime"),
        size = json.optInt("size"),
        createdAt = json.optString("created_at"),
    )

    fun downloadAttachment(token: String, attachmentId: String): ByteArray = blocking {
        // Bypasses call because the body is raw bytes, not JSON. The Authorization header is
        // always sent, even with a blank token.
        val req = Request.Builder()
            .url(endpoint("clinical/doctor/attachments/$attachmentId/file"))
            .header("Authorization", "Bearer $token")
            .get().build()
        client.newCall(req).execute().use { response ->
            if (!response.isSuccessful) {
                // The failure message includes the HTTP status code; no error JSON is read.
                throw IllegalStateException("附件下载失败（HTTP ${response.code}）")
            }
            // bytes() reads the whole file into memory.
            response.body?.bytes() ?: throw IllegalStateException("附件内容为空")
        }
    }

    private fun parseExam(json: JSONObject): RemoteExam {
        // Absent arrays give empty lists. A four-exam entry without quality_tone reads "ok", and
        // one without source gets a fixed default text.
        val fourExamArray = json.optJSONArray("four_exam") ?: JSONArray()
        val hdebArray = json.optJSONArray("hdeb") ?: JSONArray()
        return RemoteExam(
            encounterId = json.optString("encounter_id"),
            fourExam = (0 until fourExamArray.length()).map {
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
                // available defaults to true when the key is absent.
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
        // Forwards every argument to signRequest in that function's own parameter order, which
        // differs from this signature's order.
        signRequest(
            encounterId, token, draft, rxItems, rxDoses, rxAmountFen, usageText, validUntil,
            expectedVersion, followUpDays, fourExam, hdeb, followUps,
        )
    }

    /**
     * This endpoint uses camelCase keys, unlike the snake_case keys elsewhere. Non-object entries
     * are skipped, and usableForPrescription is false unless the server sends true.
     */
    fun tcmFormulas(token: String): List<RemoteFormulaSource> = blocking {
        val json = call("GET", "clinical/doctor/tcm/formulas", token)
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
        // subjectId goes into the path as given. The report keys are camelCase, and non-object
        // entries are skipped.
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
        // Passes exam, encounterId and token to saveStructuredFourExamRequest and returns its
        // Boolean.
        saveStructuredFourExamRequest(exam, encounterId, token)
    }

    fun structuredFourExam(token: String, encounterId: String): StructuredFourExam? = blocking {
        // An empty data object counts as no exam.
        val json = call("GET", "clinical/doctor/tcm/encounters/$encounterId/four-exam", token)
        // An empty response or a missing exam_id means no four-exam has been recorded yet.
        if (json.length() == 0 || json.isNull("exam_id")) return@blocking null
        // An absent ten_questions object yields an empty map. Every value is read as a string.
        val tenQuestions = json.optJSONObject("ten_questions")
        // Entries keep the order in which the JSON object yields its keys.
        val tenMap = mutableMapOf<String, String>()
        if (tenQuestions != null) {
            val keys = tenQuestions.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Values are read as strings, so a number 3 becomes "3".
                tenMap[k] = tenQuestions.optString(k)
            }
        }
        // unevaluated defaults to false; the text fields are empty when absent.
        StructuredFourExam(
            tongueBody = json.optString("tongue_body"),
            tongueCoating = json.optString("tongue_coating"),
            sublingual = json.optString("sublingual"),
            pulsePosition = json.optString("pulse_position"),
            pulseRate = json.optString("pulse_rate"),
            pulseShape = json.optString("pulse_shape"),
            complexion = json.optString("complexion"),
            tenQuestions = tenMap,
            unevaluated = json.optBoolean("unevaluated", false),
            consistencyNote = json.optString("consistency_note"),
        )
    }

    // The prescription verification call, the record amendment call, the parsers that turn server
    // JSON into records and prescriptions, and two value classes for capture submissions and
    // compliance flags.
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
            /**
             * These keys are camelCase. verified is false when absent.
             */
            val j = call("GET", "clinical/doctor/prescriptions/$prescriptionId/verify", token)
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
                    // The full draft is sent, nested under record, not only the changed fields.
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
            // The amended record is parsed from the response with parseRecord.
            parseRecord(j)
        }

    /**
     * The defaults match parseCompliance, so a default instance equals what an empty data object
     * parses to.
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
            // Same rule as toStringList: blank entries are dropped and a null array gives an empty
            // list.
            buildList { for (i in 0 until a.length()) a.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
        }

    // ---- JSON 解析（snake 键） ----

    internal fun parseRecord(j: JSONObject) = RemoteRecord(
        id = j.optString("record_id"),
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
        amendsRecordId = j.optString("amends_record_id").takeIf { it.isNotBlank() && it != "null" },
        amendReason = j.optString("amend_reason").takeIf { it.isNotBlank() && it != "null" },
    )

    internal fun parseRx(j: JSONObject): RemoteRx {
        // Prescription items must be objects, and their amounts stay in fen. Later, subject fields
        // and review_note become null when blank or "null".
        val arr = j.optJSONArray("items") ?: JSONArray()
        return RemoteRx(
            id = j.optString("prescription_id"),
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

    /**
     * Built by login. Any field may be an empty string when the server omits its key.
     */
    data class LoginResult(
        val token: String,
        val doctorId: String,
        val name: String,
        val phone: String,
        val org: String,
        val role: String,
        val certNo: String,
    )

    /**
     * A subclass of IllegalStateException, so code that catches both must catch this one first.
     */
    class FeatureUnavailableException(message: String) : IllegalStateException(message)

    /**
     * firmware and sdkVersion are null when the server sends blank or "null".
     */
    data class RemoteBinding(
        val vendor: String,
        val model: String,
        val serialNo: String,
        val firmware: String?,
        val sdkVersion: String?,
        val boundAt: String,
    )

    /**
     * size is an Int count taken from the server as is.
     */
    data class RemoteAttachment(
        val id: String,
        val encounterId: String,
        val name: String,
        val mime: String,
        val size: Int,
        val createdAt: String,
    )

    /**
     * ackAt is null when advices reads a blank or "null" ack_at.
     */
    data class RemoteAdvice(
        val adviceId: String,
        val encounterId: String,
        val subjectId: String,
        val summary: String,
        val body: String,
        val createdAt: String,
        val ackAt: String?,
    )

    /**
     * raw is the exact JSON that produced bundle, kept so that parseSnapshot can rebuild the
     * bundle later.
     */
    data class OpsSnapshot(
        val raw: JSONObject,
        val bundle: OpsBundle,
    )

    /**
     * Each field is sent as a string under its own key by createPlanChange.
     */
    data class PlanChangeItem(
        val item: String,
        val action: String,
        val before: String,
        val after: String,
        val reason: String,
    )

    /**
     * framework is null when the response has no framework or its id is blank.
     */
    data class RemoteDiseasePlan(
        val overall: String,
        val patterns: String,
        val metrics: String,
        val primary: String,
        val secondary: String,
        val focus: String,
        val framework: ClinicalScheme?
    )

    /**
     * The list fields never hold blank strings, because toStringList drops them.
     */
    data class RemoteDisease(
        val id: String,
        val name: String,
        val code: String,
        val planVersion: String,
        val status: String,
        val tier: String,
        val category: String,
        val summary: String,
        val evidenceMinSet: List<String>,
        val redFlags: List<String>,
        val surveillance: List<String>
    )

    /**
     * readAt is null for an unread-looking value; templateId defaults to empty.
     */
    data class RemoteCareMessage(
        val messageId: String,
        val senderRole: String,
        val messageType: String,
        val templateId: String = "",
        val body: String,
        val createdAt: String,
        val readAt: String? = null
    )

    /**
     * Returned by sendCareMessage with its messages parsed in response order.
     */
    data class RemoteCareThread(
        val threadId: String,
        val encounterId: String,
        val subjectId: String,
        val unreadCount: Int = 0,
        val lastMessageAt: String? = null,
        val messages: List<RemoteCareMessage>
    )

    /**
     * When built by parseEncounter, version is at least 1, and several text fields are empty
     * rather than null.
     */
    data class RemoteEncounter(
        val id: String,
        val subjectId: String,
        val subjectName: String?,
        val subjectSex: String,
        val subjectAge: Int,
        val org: String,
        val status: String,
        val version: Int = 1,
        val reason: String,
        val chiefComplaint: String = "",
        val presentIllness: String = "",
        val pastHistory: String = "",
        val medication: String = "",
        val questions: List<String> = emptyList(),
        val symptomDiary: String = "",
        val evidenceRefs: List<String>,
        val documents: List<String>,
        val diseaseId: String = "",
        val createdAt: String,
        val signedAt: String?,
    )

    /*
     * Nested data models for escalations, evidence and exam records returned by the
     * remote clinical API.
     */
    data class RemoteExam(
        val encounterId: String,
        val fourExam: List<RemoteExamFour>,
        val hdeb: List<RemoteExamHdeb>,
        val savedAt: String?,
    )

    /**
     * qualityTone and source carry defaults from parseExam when absent.
     */
    data class RemoteExamFour(
        val kind: String,
        val findings: List<String>,
        val qualityTone: String,
        val source: String,
        val capturedAt: String,
    )

    /**
     * The three nullable fields are null when the server sends blank or "null".
     */
    data class RemoteEvidence(
        val claimId: String,
        val statement: String,
        val source: String,
        val observedAt: String,
        val domain: String?,
        val hdebStatus: String?,
        val reviewConclusion: String?,
    )

    /**
     * slaDueAt and autoEscalatedAt are null when blank or "null".
     */
    data class RemoteEscalation(
        val id: String,
        val encounterId: String,
        val subjectId: String,
        val ruleKey: String,
        val severity: String,
        val detail: String,
        val status: String,
        val createdAt: String,
        val slaDueAt: String? = null,
        val overdue: Boolean = false,
        val autoEscalatedAt: String? = null,
        val reminderCount: Int = 0,
    )

    // Nested data records that carry remote exam results, follow-up tasks,
    // formula sources and hospital reports.
    data class RemoteExamHdeb(
        val domain: String,
        val label: String,
        val value: String,
        val available: Boolean,
    )

    /**
     * outcomeScore stays null when the server gave no score. version is at least 1 when built by
     * parseFollowUpTask.
     */
    data class RemoteFollowUpTask(
        val id: String,
        val encounterId: String,
        val subjectId: String,
        val subjectName: String?,
        val title: String,
        val method: String,
        val dueDate: String,
        val done: Boolean,
        val version: Int = 1,
        val doneAt: String? = null,
        val outcomeScore: Int? = null,
        val redFlag: Boolean = false,
        val adverseReaction: Boolean = false,
        val reportedAt: String? = null,
    )

    /**
     * Filled from camelCase keys by tcmFormulas.
     */
    data class RemoteFormulaSource(
        val formulaId: String,
        val name: String,
        val source: String,
        val compiler: String,
        val authorizationScope: String,
        val usageBoundary: String,
        val usableForPrescription: Boolean,
    )

    /**
     * Filled from camelCase keys by hospitalReports.
     */
    data class RemoteHospitalReport(
        val reportId: String,
        val orgId: String,
        val title: String,
        val reportType: String,
        val reportedAt: String,
        val physician: String,
    )

    // Nested remote data holder types of RemoteClinicalApi
    // (RemoteMe, RemoteMessageTemplate, RemoteMetric, RemoteMetricPoint and RemoteOutcome).
    data class RemoteMessageTemplate(val templateId: String, val role: String, val category: String, val title: String, val body: String)
    /**
     * outcomeScore is 0 when the response omits it.
     */
    data class RemoteOutcome(val encounterId: String, val subjectId: String, val outcomeScore: Int, val outcomeNote: String, val adverseReaction: Boolean, val adverseDetail: String, val redFlag: Boolean, val reportedAt: String)
    /**
     * All fields are empty strings when absent.
     */
    data class RemoteMe(val name: String, val org: String, val role: String, val dept: String, val title: String, val certNo: String)
    /**
     * quality is null when blank or "null".
     */
    data class RemoteMetricPoint(val at: String, val value: String, val quality: String?)
    /**
     * points keep the order of the server array.
     */
    data class RemoteMetric(val metric: String, val unitCode: String?, val vendorDerived: Boolean, val latestAt: String?, val count: Int, val points: List<RemoteMetricPoint>)

    /**
     * subjectId, subjectName, amendsRecordId and amendReason are null for blank or "null" values.
     */
    data class RemoteRecord(
        val id: String,
        val encounterId: String,
        val subjectId: String? = null,
        val subjectName: String?,
        val doctorName: String,
        val org: String,
        val version: Int,
        val chiefComplaint: String,
        val presentIllness: String,
        val fourExam: String,
        val syndrome: String,
        val treatment: String,
        val formula: String,
        val advice: String,
        val followUp: String,
        val syndromeAnalysis: String = "",
        val formulaAnalysis: String = "",
        val nursing: String = "",
        val outcome: String = "",
        val signedAt: String,
        val amendsRecordId: String? = null,
        val amendReason: String? = null,
    )

    /**
     * changes is kept as raw JSON rather than typed items.
     */
    data class RemotePlanChange(
        val changeId: String,
        val fromVersion: Int,
        val toVersion: Int,
        val changes: JSONArray?,
        val signedBy: String,
        val createdAt: String,
        val ackAt: String? = null
    )

    /**
     * Amounts are integer fen; reviewNote is null when blank or "null".
     */
    data class RemoteRx(
        val id: String,
        val encounterId: String,
        val subjectId: String? = null,
        val subjectName: String?,
        val doctorName: String,
        val amountFen: Int,
        val doses: Int,
        val status: String,
        val reviewStatus: String,
        val items: List<RemoteRxItem>,
        val reviewNote: String?,
        val issuedAt: String,
    )

    /**
     * amountFen is integer fen, 0 when absent.
     */
    data class RemoteRxItem(
        val name: String,
        val processing: String,
        val dose: String,
        val usage: String,
        val amountFen: Int,
    )

    /**
     * note is null when blank or "null".
     */
    data class RemoteRxOrder(
        val id: String,
        val prescriptionId: String,
        val subjectId: String,
        val addressText: String,
        val status: String,
        val note: String?,
        val createdAt: String,
        val updatedAt: String,
    )

    /**
     * Nested data holders for remote safety reports, tea jobs,
     * sleep trend points and prescription signatures.
     */
    // —— 远程安全报告 ——
    data class RemoteSafetyReport(
        val id: String,
        val scope: String,
        val category: String,
        val severity: String,
        val occurredAt: String?,
        val description: String,
        val currentState: String?,
        val status: String,
        val resolutionNote: String?,
        val createdAt: String,
    )

    // —— 代煎 / 配方颗粒任务 ——
    data class RemoteTeaJob(
        val id: String,
        val subjectId: String,
        val skuId: String,
        val skuName: String,
        val fulfill: String,         // granule 为配方颗粒，其余为代煎
        val snapshot: String,
        val priceFen: Int,
        val status: String,
        val rejectReason: String,
        val operator: String,
        val createdAt: String,
    ) {
        // Any fulfill value other than exactly "granule", including an empty one, gets the
        // decoction label.
        val fulfillLabel get() = if (fulfill == "granule") "配方颗粒" else "代煎"
        /**
         * An unrecognized status code is shown as the raw code rather than a blank label.
         * closed treats such codes as still open, because only released and rejected close a
         * job.
         */
        val statusLabel get() = when (status) {
            "pending_review" -> "待审方"
            "reviewed"       -> "已审方"
            "dispensing"     -> "调配中"
            "decocting"      -> "代煎中"
            "released"       -> "已放行"
            "rejected"       -> "已退回"
            else             -> status
        }
        /** 已闭环（放行或退回） */
        val closed: Boolean get() = (status == "released" || status == "rejected")
    }

    // —— 睡眠趋势点 ——
    data class RemoteTrendPoint(
        val subjectId: String,
        val day: String,
        val sleepHours: Float,
        val awakenings: Int,
        val hrv: Int,
    )

    // —— 处方签名 ——
    data class RxSignature(
        val verified: Boolean,
        val reason: String?,
        val signerId: String?,
        val certSerial: String?,
        val signedAt: String?,
        val reviewStatus: String?,
    )

    /**
     * Each list is empty when its section is absent, and exam is null when absent.
     */
    data class SharedPatient(
        val subjectId: String,
        val name: String,
        val bindings: List<RemoteBinding>,
        val metrics: List<RemoteMetric>,
        val evidence: List<RemoteEvidence>,
        val safetyReports: List<RemoteSafetyReport>,
        val encounters: List<RemoteEncounter>,
        val records: List<RemoteRecord>,
        val prescriptions: List<RemoteRx>,
        val followUps: List<RemoteFollowUpTask>,
        val exam: RemoteExam?,
        val attachments: List<RemoteAttachment>,
    )

    /**
     * prescription is nullable, so a result can carry a record without a prescription.
     */
    data class SignResult(
        val record: RemoteRecord,
        val prescription: RemoteRx?,
    )

    /**
     * tenQuestions holds the raw keys from ten_questions, with values as strings.
     */
    data class StructuredFourExam(
        val tongueBody: String,
        val tongueCoating: String,
        val sublingual: String,
        val pulsePosition: String,
        val pulseRate: String,
        val pulseShape: String,
        val complexion: String,
        val tenQuestions: Map<String, String>,
        val unevaluated: Boolean,
        val consistencyNote: String,
    )
}
