/*
 * Keeps the doctor app's whole screen state in one MutableStateFlow of DoctorState and carries out
 * every clinical, pharmacy and operations action against it. At construction the state is seeded
 * from the preferences opened through SecurePrefs (session fields, local drafts, consents,
 * settings and a cached operations snapshot) plus DemoData lists. Login or unlock writes the
 * server token to those same preferences, and refresh() then reads the token back to pull
 * encounters, records, prescriptions and follow-ups in one batch. Most actions check session, role
 * and input first, call RemoteClinicalApi with the token when remoteMode is set, and only then
 * change _state through update(), returning null on success or a Chinese error message. Mutating
 * actions generally add an AuditEvent through log(), while drafts, consents, settings and
 * live-session snapshots are written back to the preferences so they survive a restart.
 */
package com.vellatra.doctor.data

import android.content.Context
import android.content.SharedPreferences
import com.vellatra.doctor.core.security.SecurePrefs
import com.vellatra.doctor.core.security.SessionGuard
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class DoctorRepository(context: Context) {
    /**
     * One preferences file, "doctor_session", holds everything this class persists: the session
     * fields, remote_token, drafts, consents, live-session snapshots, settings and whatever
     * OpsSnapshotCache stores. logout() clears the whole file, so the stored settings are erased
     * too, even though the settings in memory are kept.
     */
    private val prefs: SharedPreferences = SecurePrefs.open(context.applicationContext, "doctor_session")
    /**
     * The application context is kept rather than the caller's context, because it is later passed
     * to SessionGuard, to the cache directory lookup, to PrescriptionRuleArchive and to
     * P1DemoStores.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Chooses between the server path and the in-memory path in each action that checks it.
     * Several read-only loaders and the structured four-exam calls do not check it and depend only
     * on the token.
     */
    private val remoteMode: Boolean = true
    /**
     * The client is shared by every remote call. Each call receives the token as an argument, so
     * this object does not need to know the session.
     */
    private val remoteApi = RemoteClinicalApi()
    /** 上次缓存的运营数据快照，用于初始化状态。 */
    private val cachedOps: OpsBundle? = OpsSnapshotCache.load(prefs, remoteApi)

    /** 本地草稿持久化键：只存 DRAFT 记录。 */
    private val draftKey = "doctor_draft_records"
    /** 同意留痕持久化键。 */
    private val consentKey = "doctor_consents"
    /**
     * Each encounter gets its own preferences entry, named with this prefix followed by the
     * encounter id. saveLiveSession, loadLiveSession and clearLiveSession all build the key the
     * same way and must keep doing so.
     */
    private val liveKeyPrefix = "doctor_live_session_"
    /** 审计事件序号，保证同一毫秒内的事件编号不重复。 */
    private val auditSeq = AtomicLong()
    /**
     * Kotlin initializes properties from top to bottom. The restore functions called here read
     * prefs, draftKey and consentKey, which is why those properties are declared above this one;
     * if they were moved below it, they would still be null while the restore ran. Fields not
     * passed here, such as audits and encounters, take DoctorState's defaults. The knowledge list
     * is the three demo lists joined in order, and toggleKnowledgeGrant indexes into that combined
     * list.
     */
    private val _state: MutableStateFlow<DoctorState> = MutableStateFlow(
        DoctorState(
            session = restoreSession(),
            records = restoreDrafts(),
            knowledge = DemoData.knowledge + DemoData.knowledgeExtra + DemoData.privateExperience,
            consults = DemoData.consults,
            consents = restoreConsents(),
            settings = restoreSettings(),
            opsProfiles = cachedOps?.profiles ?: emptyList(),
            opsOverview = cachedOps?.overview,
            opsCachedAt = cachedOps?.cachedAt,
            opsNetwork = cachedOps?.network ?: emptyList(),
            opsSelection = cachedOps?.selection ?: emptyList(),
            opsPackages = cachedOps?.packages ?: emptyList(),
            opsDevices = cachedOps?.devices ?: emptyList(),
            opsDeviceQuality = cachedOps?.deviceQuality ?: emptyList(),
            rwdInsights = cachedOps?.rwdInsights ?: emptyList(),
            rwdPatterns = cachedOps?.rwdPatterns ?: emptyList(),
        )
    )
    /**
     * Observers read this read-only view. All writes go through _state.update, which applies each
     * change to the latest value instead of to a stale copy.
     */
    val state: StateFlow<DoctorState> = _state.asStateFlow()

    /** 到诊状态允许的流转：当前状态 → 可转入的状态。 */
    private val arrivalTransitions: Map<ArrivalStatus, Set<ArrivalStatus>> = mapOf(
        ArrivalStatus.CONFIRMED to setOf(
            ArrivalStatus.CHECKED_IN, ArrivalStatus.LATE, ArrivalStatus.NO_SHOW, ArrivalStatus.CANCELLED, ArrivalStatus.REFERRED,
        ),
        ArrivalStatus.CHECKED_IN to setOf(ArrivalStatus.CANCELLED, ArrivalStatus.REFERRED),
        ArrivalStatus.LATE to setOf(ArrivalStatus.CHECKED_IN, ArrivalStatus.NO_SHOW),
        ArrivalStatus.NO_SHOW to setOf(ArrivalStatus.CHECKED_IN),
        ArrivalStatus.CANCELLED to setOf(ArrivalStatus.CONFIRMED),
        ArrivalStatus.REFERRED to emptySet(),
    )

    /**
     * A blank stored token counts the same as a missing one. Every token-gated action therefore
     * takes its not-logged-in branch in either case.
     */
    private fun remoteToken(): String? =
        prefs.getString("remote_token", null)?.takeIf { it.isNotBlank() }

    /** 时间戳：yyyy-MM-dd HH:mm。 */
    private fun now(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    /** VisitRecord ↔ compact JSON（草稿本地持久化序列化）。 */
    private fun draftToJson(r: VisitRecord): JSONObject = JSONObject().apply {
        // The record's status is not written. draftFromJson marks every restored record as DRAFT,
        // which is correct only because persistDrafts writes DRAFT records alone.
        put("id", r.id); put("encounterId", r.encounterId)
        put("patientId", r.patientId); put("patientName", r.patientName)
        put("chiefComplaint", r.chiefComplaint); put("presentIllness", r.presentIllness)
        put("fourExam", r.fourExam); put("syndrome", r.syndrome)
        put("treatment", r.treatment); put("formula", r.formula)
        put("advice", r.advice); put("followUp", r.followUp)
        put("syndromeAnalysis", r.syndromeAnalysis); put("formulaAnalysis", r.formulaAnalysis)
        put("nursing", r.nursing); put("outcome", r.outcome)
        put("doctorName", r.doctorName); put("signedAt", r.signedAt)
        // Amendment links are not saved, so a restored draft keeps only its version number. When
        // the key is absent, the reader falls back to version 1.
        put("version", r.version)
    }

    /**
     * An entry that is null or has a blank encounterId is dropped. Every other missing field
     * becomes an empty string, because optString returns "" for absent keys.
     */
    private fun draftFromJson(o: JSONObject?): VisitRecord? {
        if (o == null) return null
        val encounterId = o.optString("encounterId")
        if (encounterId.isBlank()) return null
        // A missing id is rebuilt as "REC-" plus the encounter id. This matches the id that
        // saveDraft gives, so a restored draft still replaces the same entry the next time it is
        // saved.
        return VisitRecord(
            id = o.optString("id", "REC-$encounterId"),
            encounterId = encounterId,
            patientId = o.optString("patientId"), patientName = o.optString("patientName"),
            chiefComplaint = o.optString("chiefComplaint"),
            presentIllness = o.optString("presentIllness"),
            fourExam = o.optString("fourExam"),
            syndrome = o.optString("syndrome"), treatment = o.optString("treatment"),
            formula = o.optString("formula"),
            advice = o.optString("advice"), followUp = o.optString("followUp"),
            syndromeAnalysis = o.optString("syndromeAnalysis"),
            formulaAnalysis = o.optString("formulaAnalysis"),
            nursing = o.optString("nursing"),
            outcome = o.optString("outcome"), doctorName = o.optString("doctorName"),
            signedAt = o.optString("signedAt"),
            status = RecordStatus.DRAFT, version = o.optInt("version", 1),
        )
    }

    /** 恢复本地草稿；解析失败时返回空列表。 */
    private fun restoreDrafts(): List<VisitRecord> {
        // No stored key means no drafts. Any failure to parse the outer array is caught below, and
        // then every stored draft is discarded rather than only the bad one.
        val raw = prefs.getString(draftKey, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<VisitRecord>()
            // Elements that are not JSON objects, or that draftFromJson rejects, are skipped one
            // by one. The rest are kept in their stored order.
            for (i in 0 until arr.length()) draftFromJson(arr.optJSONObject(i))?.let { out += it }
            out
        }.getOrElse { emptyList() }
    }

    /** 把当前 DRAFT 记录落盘（仅 DRAFT）。 */
    private fun persistDrafts() {
        // The whole stored array is rebuilt from the current state on every call. Callers must
        // therefore call this only after their _state.update, or the disk copy will miss their
        // change.
        val arr = JSONArray()
        _state.value.records.filter { it.status == RecordStatus.DRAFT }.forEach { arr.put(draftToJson(it)) }
        // apply() writes in the background. The in-memory state has already changed by then,
        // whatever happens to the write.
        prefs.edit().putString(draftKey, arr.toString()).apply()
    }

    /** 持久化同意表（就诊→授权项列表）。 */
    private fun persistConsents() {
        // The stored layout is one JSON object keyed by encounter id, and each value is an array
        // of {purpose, granted, at}. The whole map is rewritten each time.
        val obj = JSONObject()
        _state.value.consents.forEach { (encounterId, list) ->
            val arr = JSONArray()
            list.forEach { c ->
                arr.put(JSONObject().apply {
                    put("purpose", c.purpose.name); put("granted", c.granted)
                    // The "at" key is left out when there is no timestamp. restoreConsents then
                    // reads it as an empty string and turns that back into null.
                    c.at?.let { put("at", it) }
                })
            }
            // Encounters that have an empty consent list are still written, as an empty array.
            obj.put(encounterId, arr)
        }
        // Like persistDrafts, this must run after the _state.update that changed the consents.
        prefs.edit().putString(consentKey, obj.toString()).apply()
    }

    /** 恢复同意表；无法识别 purpose 的同意项丢弃。 */
    private fun restoreConsents(): Map<String, List<ConsentItem>> {
        // A missing key gives an empty map. A consent map that cannot be parsed also yields an
        // empty map, because of the getOrElse below.
        val raw = prefs.getString(consentKey, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                for (encounterId in obj.keys()) {
                    // A value that is not an array is skipped, so that encounter gets no entry at
                    // all instead of an empty list.
                    val arr = obj.optJSONArray(encounterId) ?: continue
                    put(encounterId, (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val p = ConsentPurpose.values().find { it.name == o.optString("purpose") }
                            ?: return@mapNotNull null
                        // The "null" check also catches the literal text "null", in case that was
                        // stored in place of a real timestamp.
                        ConsentItem(p, o.optBoolean("granted"), o.optString("at").takeIf { it.isNotBlank() && it != "null" })
                    })
                }
            }
        }.getOrElse { emptyMap() }
    }

    /**
     * Serializes one snapshot to JSON and stores it under the encounter's own key, replacing any
     * earlier snapshot for the same encounter. Utterances are stored as a plain array of strings.
     */
    fun saveLiveSession(snapshot: LiveSessionSnapshot) {
        val factsArr = JSONArray()
        snapshot.facts.forEach { fact ->
            factsArr.put(JSONObject().apply {
                put("id", fact.id); put("text", fact.text)
                put("source", fact.source); put("confirmed", fact.confirmed)
            })
        }
        val utterancesArr = JSONArray()
        snapshot.utterances.forEach { utterancesArr.put(it) }
        val payload = JSONObject().apply {
            put("encounterId", snapshot.encounterId); put("running", snapshot.running)
            put("seconds", snapshot.seconds); put("facts", factsArr); put("utterances", utterancesArr)
        }
        prefs.edit().putString(liveKeyPrefix + snapshot.encounterId, payload.toString()).apply()
    }

    /**
     * The encounter id comes from the argument, not from the stored payload. When fields are
     * absent, running defaults to true and seconds to 0, and missing arrays become empty. A
     * payload that cannot be parsed returns null, exactly as if nothing had been saved.
     */
    fun loadLiveSession(encounterId: String): LiveSessionSnapshot? {
        val raw = prefs.getString(liveKeyPrefix + encounterId, null) ?: return null
        return runCatching {
            JSONObject(raw).let { obj ->
                val factsArr = obj.optJSONArray("facts") ?: JSONArray()
                val utterancesArr = obj.optJSONArray("utterances") ?: JSONArray()
                LiveSessionSnapshot(
                    encounterId = encounterId,
                    running = obj.optBoolean("running", true),
                    seconds = obj.optInt("seconds", 0),
                    facts = (0 until factsArr.length()).mapNotNull { i ->
                        factsArr.optJSONObject(i)?.let { f ->
                            LiveFactRecord(f.optString("id"), f.optString("text"),
                                f.optString("source"), f.optBoolean("confirmed", false))
                        }
                    },
                    utterances = (0 until utterancesArr.length()).map { utterancesArr.optString(it) },
                )
            }
        }.getOrNull()
    }

    /**
     * signEncounter calls this once a record is signed, so a finished consultation leaves no
     * snapshot that could be resumed.
     */
    fun clearLiveSession(encounterId: String) {
        prefs.edit().remove(liveKeyPrefix + encounterId).apply()
    }

    /**
     * This is the public entry point for audit events raised by callers outside this class. It
     * adds nothing to the private log().
     */
    fun recordAudit(action: String, target: String, detail: String, risk: Boolean = false) =
        log(action, target, detail, risk)

    /**
     * The actor text is the session's name plus its role label, or "未登录" when there is no session.
     * The id joins the millisecond clock to a counter, so two events in the same millisecond get
     * different ids, for example ending in -5 and -6.
     */
    private fun log(action: String, target: String, detail: String, risk: Boolean = false) {
        val actor = _state.value.session?.let { "${it.name}（${it.role.label}）" } ?: "未登录"
        val e = AuditEvent(
            id = "AUD-${System.currentTimeMillis()}-${auditSeq.incrementAndGet()}", at = now(),
            actor = actor, action = action, target = target, detail = detail, risk = risk,
        )
        // The newest event goes first. Audits live only in _state and are not written to prefs
        // here, so they disappear on restart or logout.
        _state.update { it.copy(audits = listOf(e) + it.audits) }
    }

    /** 从持久化恢复会话；role 未知值回落为 MASTER。 */
    private fun restoreSession(): DoctorSession? {
        // A session is restored only when the "verified" flag was stored. The token is not checked
        // here, so a restored session whose token is missing will fail at its first refresh.
        if (!prefs.getBoolean("verified", false)) return null
        val role = runCatching { DoctorRole.valueOf(prefs.getString("role", "MASTER")!!) }
            .getOrDefault(DoctorRole.MASTER)
        // verified is always true at this point, and any missing text field becomes "".
        return DoctorSession(
            name = prefs.getString("name", "") ?: "",
            phone = prefs.getString("phone", "") ?: "",
            org = prefs.getString("org", "") ?: "",
            role = role,
            certNo = prefs.getString("certNo", "") ?: "",
            verified = true,
        )
    }

    /**
     * 采集清单 A01–A11。A02/A03 需影像授权、A04 需录音授权、A05 需脉波设备授权（见 setCaptureStatus），
     * 故为可选项；A08–A11 为 HDEB 补充证据。
     */
    private val captureTasks = listOf(
        CaptureTask("A01", "A01", "主诉与现病史", "逐条核对患者自述，未经确认不入医案", true),
        CaptureTask("A02", "A02", "舌象拍摄", "自然光下拍舌面与舌底；拒权改人工描述并标注「未校准」", false),
        CaptureTask("A03", "A03", "面象拍摄", "正面免妆、自然光；反光或遮挡需复采", false),
        CaptureTask("A04", "A04", "问诊录音", "录音仅用于转写与事实核对；拒权后改为手写事实确认", false),
        CaptureTask("A05", "A05", "脉象采集", "单通道脉波；断连时标记「脉象缺采」，不推断", false),
        CaptureTask("A06", "A06", "既往史与过敏史", "既往病史、过敏史与家族史逐项确认", true),
        CaptureTask("A07", "A07", "用药清单", "核对正在服用的中西药与保健品", true),
        CaptureTask("A08", "A08", "睡眠环境（HDEB-E）", "光照、噪声、室温等环境参数", false),
        CaptureTask("A09", "A09", "近 2 周血糖（HDEB-B）", "近 2 周指尖或化验血糖记录", false),
        CaptureTask("A10", "A10", "情志与依从性（HDEB-H）", "情志状态与既往依从情况", false),
        CaptureTask("A11", "A11", "饮食结构（HDEB-D）", "三餐结构与饮食偏好", false),
    )

    /** 为候诊/接诊中的就诊补建采集会话；已有会话保持不变。 */
    private fun Map<String, CaptureSession>.withSessionsFor(encounters: List<Encounter>): Map<String, CaptureSession> =
        this + encounters
            .filter { it.id !in this && (it.status == EncounterStatus.WAITING || it.status == EncounterStatus.IN_CONSULT) }
            .associate { e -> e.id to CaptureSession(e.id, captureTasks.map { it.copy(id = "CAP-${e.id}-${it.code}") }) }

    /**
     * Maps the lowercase role strings sent by the server. Any other value, including an empty
     * string, becomes MASTER. restoreSession, by contrast, parses enum names such as "PHARMACIST".
     */
    private fun roleOf(raw: String) = when (raw) {
        "apprentice" -> DoctorRole.APPRENTICE
        "pharmacist" -> DoctorRole.PHARMACIST
        "admin" -> DoctorRole.ADMIN
        else -> DoctorRole.MASTER
    }

    /**
     * Inputs are checked in this order: name, phone, password. The phone must be "1" followed by
     * ten more digits, so a ten-digit number fails. The typed name, certNo, org and role only pass
     * these checks; the session that gets stored is built from the server's reply.
     */
    fun login(name: String, phone: String, certNo: String, org: String, role: DoctorRole, password: String): String? {
        if (name.isBlank()) return "请输入姓名"
        if (!phone.matches(Regex("^1\\d{10}$"))) return "请输入 11 位手机号"
        if (password.isBlank()) return "请输入账号密码"
        // Any Throwable from the login call is caught and turned into a failed Result. The
        // onFailure branch can then report it as a message instead of crashing.
        val result = try {
            Result.success(remoteApi.login(phone, password))
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // On success, the session fields and the token are written to prefs before the state
        // changes. SessionGuard is then cleared for the new login.
        return result.fold(
            onSuccess = { loginResult ->
                val session = DoctorSession(loginResult.name, loginResult.phone, loginResult.org, roleOf(loginResult.role), loginResult.certNo, true)
                prefs.edit()
                    .putBoolean("verified", true)
                    .putString("name", session.name)
                    .putString("phone", session.phone)
                    .putString("org", session.org)
                    .putString("role", session.role.name)
                    .putString("certNo", session.certNo)
                    .putString("remote_token", loginResult.token)
                    .apply()
                SessionGuard.clear(appContext)
                _state.update {
                    // Encounters, prescriptions and follow-ups left from any earlier account are
                    // cleared, and local drafts are reloaded. The refresh() that follows must come
                    // after the prefs write above, because it reads remote_token back from prefs.
                    // login returns null even if that refresh fails; the sync error is then left
                    // in state.error.
                    it.copy(
                        session = session,
                        encounters = emptyList(),
                        records = restoreDrafts(),
                        prescriptions = emptyList(),
                        followUps = emptyList(),
                    )
                }
                refresh()
                log("登录", session.name, "已连接共享诊疗服务（${session.org}）")
                null
            },
            onFailure = {
                "登录失败：${it.message ?: "无法连接诊疗服务"}"
            },
        )
    }

    /**
     * Wipes every stored preference (token, session fields, drafts, consents, live sessions,
     * settings and the ops cache), clears SessionGuard, and deletes the cache's "shared" folder.
     * Any failure while deleting is ignored.
     */
    fun logout() {
        prefs.edit().clear().apply()
        SessionGuard.clear(appContext)
        runCatching { File(appContext.cacheDir, "shared").deleteRecursively() }
        _state.update {
            // Only the in-memory settings survive. Every other field goes back to DoctorState's
            // defaults.
            DoctorState(settings = it.settings)
        }
    }

    /**
     * Re-verifies the existing session with its stored phone and a fresh password. The lists in
     * state are kept and refresh() is not called, so the screen resumes where it was.
     */
    fun unlock(password: String): String? {
        val session = _state.value.session ?: return "会话已失效，请重新登录"
        if (password.isBlank()) return "请输入账号密码"
        val result = try {
            Result.success(remoteApi.login(session.phone, password))
        } catch (error: Throwable) {
            Result.failure(error)
        }
        // If the server answers for a different phone, the call is rejected and nothing is
        // changed. Otherwise the session fields and token are rewritten just as in login.
        return result.fold(
            onSuccess = { loginResult ->
                if (loginResult.phone != session.phone) return@fold "账号不匹配，请退出后重新登录"
                val refreshed = DoctorSession(
                    name = loginResult.name,
                    phone = loginResult.phone,
                    org = loginResult.org,
                    role = roleOf(loginResult.role),
                    certNo = loginResult.certNo,
                    verified = true,
                )
                prefs.edit()
                    .putBoolean("verified", true)
                    .putString("name", refreshed.name)
                    .putString("phone", refreshed.phone)
                    .putString("org", refreshed.org)
                    .putString("role", refreshed.role.name)
                    .putString("certNo", refreshed.certNo)
                    .putString("remote_token", loginResult.token)
                    .apply()
                SessionGuard.clear(appContext)
                _state.update { it.copy(session = refreshed) }
                log("会话解锁", refreshed.name, "后台超时后重新验证成功")
                null
            },
            onFailure = { "解锁失败：${it.message ?: "无法连接诊疗服务"}" },
        )
    }

    /**
     * Runs the block again once if it throws an Exception, and a second failure propagates to the
     * caller. Throwables that are not Exceptions are not retried. refresh() and refreshPharmacy()
     * use it for their core lists.
     */
    private fun <T> retryOnce(block: () -> T): T =
        try { block() } catch (_: Exception) { block() }

    /**
     * Returns null on success, or a message that is also stored in state.error. Steps run in a
     * fixed order: the token check, then the identity sync, then the pharmacist or doctor branch.
     */
    fun refresh(): String? {
        val token = remoteToken() ?: run {
            _state.update { it.copy(error = "登录凭证缺失，请重新登录") }
            return "登录凭证缺失，请重新登录"
        }
        // The identity is synced first so that a role change on the server already decides which
        // branch this same refresh takes.
        syncIdentity(token)
        // Pharmacists skip the encounter data entirely and load the pharmacy queues instead.
        if (_state.value.session?.role == DoctorRole.PHARMACIST) return refreshPharmacy(token)
        // Every fetch finishes before the one state update below. If a core list fails after its
        // retry, the old lists all stay and only the error text is set.
        val result = runCatching {
            // Keep the previous compliance flags when the server call fails.
            val complianceResult = runCatching { remoteApi.compliance(token) }
            // The previous flags are read before the update, so a failed compliance call leaves
            // them unchanged.
            val previousCompliance = _state.value.compliance
            val compliance = complianceResult.getOrElse { previousCompliance }
            // These four lists are retried once each, and a second failure aborts the whole
            // refresh.
            val encounters = retryOnce { remoteApi.encounters(token) }
            val records = retryOnce { remoteApi.records(token) }
            val prescriptions = retryOnce { remoteApi.prescriptions(token) }
            val followUps = retryOnce { remoteApi.followUps(token) }
            // Exams and trends are optional: a failure yields an empty list and does not abort.
            // associateBy keeps the last exam when one encounter has several.
            val exams = runCatching { remoteApi.exams(token) }.getOrDefault(emptyList()).associateBy { it.encounterId }
            val trendRows = runCatching { remoteApi.trends(token) }.getOrDefault(emptyList())
            // Rows are grouped by subject and sorted by their day string. Each label keeps the
            // last five characters with "-" turned into "/", so a yyyy-MM-dd day is labelled
            // MM/dd, while the full day is kept as the last field.
            val trendMap = trendRows.groupBy { it.subjectId }.mapValues { (_, rows) ->
                rows.sortedBy { it.day }.map { row ->
                    TrendPoint(
                        row.day.takeLast(5).replace('-', '/'),
                        row.sleepHours, row.awakenings, row.hrv, row.day,
                    )
                }
            }
            val appEncounters = encounters.map { row ->
                row.toEncounter(exams[row.id])
            }
            // Maps each encounter id to its patient id. A record or prescription whose encounter
            // is not in the list gets "", and its converter then falls back to the row's own
            // subjectId.
            val patientIndex = appEncounters.associate { it.id to it.patient.id }
            val appRecords = records.map { it.toVisitRecord(patientIndex[it.encounterId].orEmpty()) }
            // Local drafts are kept only for encounters the server has no record for yet.
            val appDrafts = restoreDrafts().filterNot { draft -> appRecords.any { it.encounterId == draft.encounterId } }
            // Drafts come first in the merged list, and distinctBy keeps the first occurrence of
            // each id. Capture sessions are added only for encounters that do not have one yet, so
            // any capture progress already made survives the refresh.
            _state.update {
                it.copy(
                    compliance = compliance, encounters = appEncounters,
                    captures = it.captures.withSessionsFor(appEncounters),
                    // Every signed version stays, newest first as the server lists them.
                    records = (appDrafts + appRecords).distinctBy { record -> record.id },
                    prescriptions = prescriptions.map { rx -> rx.toPrescription(patientIndex[rx.encounterId].orEmpty()) },
                    followUps = mapRemoteFollowUps(followUps, appEncounters, appRecords),
                    trends = trendMap,
                    error = null,
                )
            }
            // The ops snapshot loads after the main update and handles its own failure, so a
            // failing ops call never turns a successful refresh into an error.
            loadOps(token)
        }.exceptionOrNull()?.let { error ->
            val message = "同步失败：${error.message ?: "网络异常"}"
            _state.update { it.copy(error = message) }
            message
        }
        return result
    }

    /**
     * A failed or null snapshot returns early, and the ops fields keep their earlier values, which
     * may come from the cache loaded at construction. On success the raw snapshot is cached first,
     * then all ten ops fields are replaced together.
     */
    private fun loadOps(token: String) {
        val snapshot = runCatching { remoteApi.opsSnapshot(token) }.getOrNull() ?: return
        OpsSnapshotCache.save(prefs, snapshot.raw)
        val bundle = snapshot.bundle
        _state.update {
            it.copy(
                opsProfiles       = bundle.profiles,
                opsOverview       = bundle.overview,
                opsCachedAt       = bundle.cachedAt,
                opsNetwork        = bundle.network,
                opsSelection      = bundle.selection,
                opsPackages       = bundle.packages,
                opsDevices        = bundle.devices,
                opsDeviceQuality  = bundle.deviceQuality,
                rwdInsights       = bundle.rwdInsights,
                rwdPatterns       = bundle.rwdPatterns,
            )
        }
    }

    /**
     * 加载一份患者的五环投影。按 subjectId 分别记录加载中 / 错误 / 结果。
     * 返回 null=成功（已写入 instrumentProjections）或未登录；否则为中文错误原因。
     */
    suspend fun loadInstrument(subjectId: String): String? {
        // A blank subject id is rejected. A missing token returns null without loading anything,
        // which the caller cannot tell apart from success.
        if (subjectId.isBlank()) return "缺少患者主键"
        val token = remoteToken() ?: return null
        // The subject is marked as loading and any earlier error for it is cleared before the
        // call, so the screen can show progress for that patient alone.
        _state.update { it.copy(instrumentLoading = it.instrumentLoading + subjectId, instrumentErrors = it.instrumentErrors - subjectId) }
        val result = runCatching { remoteApi.instrument(token, subjectId) }
        return result.fold(
            onSuccess = { projection ->
                _state.update {
                    // On success the projection replaces any earlier one for the same subject, and
                    // the loading and error entries are removed.
                    it.copy(
                        instrumentProjections = it.instrumentProjections + (subjectId to projection),
                        instrumentLoading = it.instrumentLoading - subjectId,
                        instrumentErrors = it.instrumentErrors - subjectId,
                    )
                }
                null
            },
            onFailure = { err ->
                val reason = err.message ?: "五环投影加载失败"
                _state.update {
                    // On failure any earlier projection is kept, and the reason is recorded for
                    // this subject only.
                    it.copy(
                        instrumentLoading = it.instrumentLoading - subjectId,
                        instrumentErrors = it.instrumentErrors + (subjectId to reason),
                    )
                }
                reason
            },
        )
    }

    /** 取某患者的五环投影（未加载返回 null）。 */
    fun instrumentFor(subjectId: String): InstrumentProjection? = _state.value.instrumentProjections[subjectId]

    /**
     * 复核一条候选假设。提交成功后重载该患者的五环投影。
     * 返回 null=成功，否则为中文错误原因。
     */
    suspend fun reviewHypothesis(subjectId: String, hypothesisId: String, status: String, note: String = ""): String? {
        // After a successful review the projection is reloaded. The reload's own error is not
        // returned, so only the review call decides the result.
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        val result = runCatching { remoteApi.reviewHypothesis(token, subjectId, hypothesisId, status, note) }
        val error = result.exceptionOrNull()?.let { "假设复核失败：${it.message ?: "网络异常"}" }
        if (error == null) loadInstrument(subjectId)
        return error
    }

    /**
     * 就诊级转诊申请，附带就诊记录的版本号。
     * 返回 null=成功，否则为中文错误原因。
     */
    fun createReferral(subjectId: String, encounterId: String, fromTier: String, toTier: String, reason: String, note: String = ""): String? {
        // The reason is checked before the mode and the token. The encounter must already be in
        // state, because its version number travels with the request. Nothing in state changes,
        // and no audit event is logged.
        if (reason.isBlank()) return "请填写转诊原因"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在，无法转诊"
        val result = runCatching { remoteApi.createReferral(token, subjectId, encounterId, encounter.version, fromTier, toTier, reason, note) }
        result.exceptionOrNull()?.let { return "转诊提交失败：${it.message ?: "网络异常"}" }
        return null
    }

    /** 经营侧：按 subjectId 拉取转诊单列表。返回 emptyList=拉取失败/未登录/本机模式。 */
    fun loadReferrals(subjectId: String): List<OpsReferral> {
        // This and the loaders that follow are read-only: they leave _state alone and fold every
        // failure into an empty list or null, so the caller cannot tell a failure from an empty
        // result.
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.opsReferrals(token, subjectId) }.getOrDefault(emptyList())
    }

    /** 经营侧：拉取机构某日的排班。返回 null=拉取失败/未登录/本机模式。 */
    fun loadSlots(orgId: String, date: String = ""): OpsSlotPlan? {
        if (!remoteMode) return null
        val token = remoteToken() ?: return null
        return runCatching { remoteApi.opsSlots(token, orgId, date) }.getOrNull()
    }

    /** 经营侧：拉取随访数据。返回 (insights, patterns)；null=拉取失败/未登录/本机模式。 */
    fun loadRwd(days: Int, method: String = "", outcome: String = ""): Pair<List<RwdInsight>, List<RwdPattern>>? {
        if (!remoteMode) return null
        val token = remoteToken() ?: return null
        return runCatching { remoteApi.opsRwd(token, days, method, outcome) }.getOrNull()
    }

    /** 列医生可归属机构（跨机构切换器的选项）。返回 emptyList=拉取失败/无机构/未登录/本机模式。 */
    fun fetchOrgs(): List<DoctorOrg> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.doctorOrgs(token) }.getOrDefault(emptyList())
    }

    /** 跨机构切换（持久化服务端返回的机构标识并写入会话，然后刷新）。null=成功，否则为中文错误原因。 */
    fun switchOrg(orgId: String): String? {
        // Both the stored org and the session's org take the value the server returns, not the
        // orgId passed in. The refresh that follows returns an error text that is not used, so a
        // failed sync after a successful switch is still reported as success.
        if (!remoteMode) return "本机模式未连接诊疗服务，机构未切换"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            val newOrg = remoteApi.switchOrg(token, orgId)
            prefs.edit().putString("org", newOrg).apply()
            _state.update { it.copy(session = it.session?.copy(org = newOrg)) }
            log("切换机构", orgId, "已切换至 $newOrg")
            refresh()
        }.fold(onSuccess = { null }, onFailure = { "切换失败：${it.message ?: "网络异常"}" })
    }

    /**
     * 发起就诊级补采请求。返回 null=成功，否则为中文错误原因。
     */
    fun requestSupplement(encounterId: String, items: List<String>, note: String = ""): String? {
        // An empty selection is rejected before the mode and token checks, so this message appears
        // even when the user is not logged in.
        if (items.isEmpty()) return "请先选择需要补采的项目"
        if (!remoteMode) return "本机模式未连接诊疗服务，补采请求未发送"
        val token = remoteToken() ?: return "请先登录"
        val result = runCatching { remoteApi.createSupplementRequest(token, encounterId, items, note) }
        result.exceptionOrNull()?.let { return "补采请求发送失败：${it.message ?: "网络异常"}" }
        return null
    }

    /**
     * 读取就诊的疗效闭环视图。返回 null=拉取失败/未登录/本机模式。
     */
    fun loadOutcome(encounterId: String): RemoteClinicalApi.RemoteOutcome? {
        if (!remoteMode) return null
        val token = remoteToken() ?: return null
        return runCatching { remoteApi.outcome(token, encounterId) }.getOrNull()
    }

    /** 列升级单。返回 emptyList=拉取失败/无待办/未登录/本机模式。 */
    fun loadEscalations(): List<RemoteClinicalApi.RemoteEscalation> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.escalations(token) }.getOrDefault(emptyList())
    }

    /** 处理升级单。返回 null=成功，否则为中文错误原因。 */
    fun resolveEscalation(id: String, note: String = ""): String? {
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        val result = runCatching { remoteApi.resolveEscalation(token, id, note) }
        result.exceptionOrNull()?.let { return "处理失败：${it.message ?: "网络异常"}" }
        return null
    }

    /**
     * 患者的 care_thread 列表，按 subjectId 筛到某人；
     * 本机模式 / 未登录 / 拉取失败 → emptyList。
     */
    fun loadCareThreads(subjectId: String = ""): List<RemoteClinicalApi.RemoteCareThread> {
        // Any failure, including a missing token, becomes an empty list here. Use
        // loadCareThreadsResult when the reason is needed.
        return loadCareThreadsResult(subjectId).getOrDefault(emptyList())
    }

    /**
     * 同 loadCareThreads，但保留失败原因：本机模式为空列表，未登录或拉取失败为 failure。
     */
    fun loadCareThreadsResult(subjectId: String = ""): Result<List<RemoteClinicalApi.RemoteCareThread>> {
        // Local mode counts as a successful empty result. A missing token is a failure carrying
        // the login message, and remote errors pass through runCatching unchanged.
        if (!remoteMode) return Result.success(emptyList())
        val token = remoteToken() ?: return Result.failure(IllegalStateException("请先登录"))
        return runCatching { remoteApi.careThreads(token, subjectId) }
    }

    /**
     * The role is checked against the session in memory before the token is read. The flags the
     * server returns replace the ones in state, not the flags that were passed in.
     */
    fun updateCompliance(flags: RemoteClinicalApi.ComplianceFlags): String? {
        if (!remoteMode) return "当前模式不支持合规开关"
        val session = _state.value.session ?: return "请先登录"
        if (session.role != DoctorRole.ADMIN) return "仅超级管理员可修改合规资质开关"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            val saved = remoteApi.updateCompliance(token, flags, "超级管理员更新合规资质开关")
            _state.update { it.copy(compliance = saved) }
            null
        }.getOrElse { "保存失败：${it.message ?: "网络异常"}" }
    }

    /**
     * The date check tests the shape only: four, two and two digits joined by hyphens. The value
     * of the month or day is not checked here.
     */
    fun createFollowUpTask(encounterId: String, title: String, method: String, dueDate: String): String? {
        if (title.isBlank()) return "请填写任务内容"
        if (!dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "截止日期需为 YYYY-MM-DD"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            // The encounter must be in state, because its version number is sent with the new
            // task.
            val encounter = _state.value.encounters.find { it.id == encounterId }
                ?: return "就诊记录不存在"
            return runCatching {
                // The title is trimmed before it is sent. The result of refresh() becomes this
                // method's result, so a sync error after a successful create comes back as the
                // returned message.
                remoteApi.createFollowUpTask(token, encounterId, encounter.version, title.trim(), method, dueDate)
                refresh()
            }.getOrElse { "派发失败：${it.message ?: "网络异常"}" }
        }
        return "当前模式不支持派发"
    }

    /**
     * The same date-shape check applies. The task's version is looked up from state, so a task
     * missing from the current follow-ups cannot be changed until after a refresh.
     */
    fun updateFollowUpTask(taskId: String, title: String, method: String, dueDate: String): String? {
        if (title.isBlank()) return "请填写任务内容"
        if (!dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "截止日期需为 YYYY-MM-DD"
        if (!remoteMode) return "当前模式不支持修改任务"
        val token = remoteToken() ?: return "请先登录"
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        return runCatching {
            remoteApi.updateFollowUpTask(token, taskId, task.version, title.trim(), method, dueDate)
            refresh()
        }.getOrElse { "修改失败：${it.message ?: "网络异常"}" }
    }

    /**
     * Only tasks that are not done can be withdrawn. The trimmed reason and the task's version go
     * to the server, and the refresh result is returned as in createFollowUpTask.
     */
    fun deleteFollowUpTask(taskId: String, reason: String = "医师撤回随访任务"): String? {
        if (!remoteMode) return "当前模式不支持撤回任务"
        if (reason.isBlank()) return "请填写撤回原因"
        val token = remoteToken() ?: return "请先登录"
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        if (task.done) return "已完成随访保留回执，不能撤回"
        return runCatching {
            remoteApi.deleteFollowUpTask(token, taskId, task.version, reason.trim())
            refresh()
        }.getOrElse { "撤回失败：${it.message ?: "网络异常"}" }
    }

    fun createPlanChange(
        planId: String,
        subjectId: String,
        encounterId: String,
        fromVersion: Int,
        toVersion: Int,
        changes: List<RemoteClinicalApi.PlanChangeItem>
    ): String? {
        if (planId.isBlank()) return "请填写方案 ID"
        // Versions must be positive and strictly increasing: 1 → 2 passes, while 2 → 2 or 0 → 1 is
        // rejected.
        if (fromVersion <= 0 || toVersion <= fromVersion) return "版本号须为递增整数"
        if (changes.isEmpty()) return "请先加入至少一条变更"
        // Each change needs both an item and an action, and at least one of before or after must
        // be filled.
        if (changes.any { it.item.isBlank() || it.action.isBlank() }) return "变更对象与动作不能为空"
        if (changes.any { it.before.isBlank() && it.after.isBlank() }) return "每条变更至少填写变更前或变更后"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.createPlanChange(token, planId, subjectId, encounterId, fromVersion, toVersion, changes)
            null
        }.getOrElse { "提交失败：${it.message ?: "网络异常"}" }
    }

    fun loadAdvices(subjectId: String): List<RemoteClinicalApi.RemoteAdvice> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.advices(token, subjectId) }.getOrElse { emptyList() }
    }

    fun loadPlanChanges(subjectId: String): List<RemoteClinicalApi.RemotePlanChange> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.planChanges(token, subjectId) }.getOrElse { emptyList() }
    }

    fun loadMessageTemplates(): List<RemoteClinicalApi.RemoteMessageTemplate> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.messageTemplates(token) }.getOrElse { emptyList() }
    }

    /**
     * A message needs body text or a template id; either one is enough. Nothing in state changes.
     */
    fun sendCareMessage(subjectId: String, encounterId: String, body: String, templateId: String = ""): String? {
        if (body.isBlank() && templateId.isBlank()) return "请填写消息内容或选择模板"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.sendCareMessage(token, subjectId, encounterId, body, templateId)
            null
        }.getOrElse { "发送失败：${it.message ?: "网络异常"}" }
    }

    /**
     * Zero is returned for local mode, for a missing token and for any failure, the same as a real
     * count of zero.
     */
    fun loadCareUnread(): Int {
        if (!remoteMode) return 0
        val token = remoteToken() ?: return 0
        return runCatching { remoteApi.careUnread(token) }.getOrElse { 0 }
    }

    /**
     * Failures are ignored and nothing in state changes, so the unread count stays stale until
     * loadCareUnread is called again.
     */
    fun markCareThreadRead(threadId: String) {
        if (!remoteMode) return
        val token = remoteToken() ?: return
        runCatching { remoteApi.markCareThreadRead(token, threadId) }
    }

    /**
     * 随访确认：remoteMode 调远程接口后刷新，本地模式直接改本地状态。
     * 返回 null=成功，非空=错误文案。
     */
    fun setFollowUpTaskDone(taskId: String, done: Boolean): String? {
        // 随访完成回执需留档；本地模式允许撤销完成。
        if (!done && remoteMode) return "随访完成回执不可撤销；如有误请新建任务并说明"
        // The local branch flips every task with this id across all follow-ups and skips the audit
        // log.
        if (!remoteMode) {
            // 本地模式直接修改状态。
            _state.update { s ->
                s.copy(followUps = s.followUps.map { up ->
                    up.copy(tasks = up.tasks.map { t -> if (t.id == taskId) t.copy(done = done) else t })
                })
            }
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        // The task must be in state, because its version goes with the request. The result of
        // refresh() becomes the return value.
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        return runCatching {
            remoteApi.setFollowUpDone(token, taskId, done, task.version)
            refresh()
        }.getOrElse { "随访状态更新失败：${it.message ?: "网络异常"}" }
    }

    /**
     * Searches every follow-up's tasks and returns the first task with a matching id, or null.
     */
    private fun findFollowUpTask(taskId: String): FollowUpTask? =
        _state.value.followUps.asSequence()
            .flatMap { it.tasks.asSequence() }
            .firstOrNull { it.id == taskId }

    /** 保存就诊的四诊与 HDEB 结果。 */
    fun saveExam(encounterId: String, fourExam: List<FourExam>, hdeb: List<HdebDomain>): String? {
        // The local path swaps in the new exam lists for this encounter only. Encounters with
        // other ids are left untouched.
        if (!remoteMode) {
            _state.update { s ->
                s.copy(encounters = s.encounters.map {
                    if (it.id == encounterId) it.copy(fourExam = fourExam, hdeb = hdeb) else it
                })
            }
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            // The result of refresh() is returned, so a sync error after a successful save comes
            // back as the error text.
            remoteApi.saveExam(token, encounterId, fourExam, hdeb)
            refresh()
        }.getOrElse { "四诊保存失败：${it.message ?: "网络异常"}" }
    }

    /** 下载附件字节；附件须已在共享资料中加载。 */
    fun downloadAttachment(attachmentId: String): Result<DownloadedAttachment> {
        // The file name and MIME type come from metadata that loadSharedPatient already put in
        // state. An attachment not listed there fails before any network call.
        if (!remoteMode) return Result.failure(IllegalStateException("本机模式未接入附件"))
        val token = remoteToken() ?: return Result.failure(IllegalStateException("请先登录"))
        val meta = _state.value.sharedPatient?.attachments?.find { it.id == attachmentId }
            ?: return Result.failure(IllegalStateException("附件不存在或尚未加载"))
        return runCatching {
            DownloadedAttachment(remoteApi.downloadAttachment(token, attachmentId), meta.name, meta.mime)
        }
    }

    /** 加载患者共享资料，仅远程模式可用。 */
    fun loadSharedPatient(subjectId: String): String? {
        if (!remoteMode) return "本机模式未接入共享资料"
        val token = remoteToken() ?: return "请先登录"
        // The loading flag and the cleared error are set before the request, and both are settled
        // in the success or failure branch below.
        _state.update { it.copy(sharedLoading = true, sharedError = null) }
        return runCatching {
            remoteApi.sharedPatient(token, subjectId)
        }.onSuccess { patient ->
            _state.update {
                // A successful load replaces the whole shared patient.
                it.copy(sharedLoading = false, sharedError = null, sharedPatient = patient)
            }
        }.exceptionOrNull()?.let { error ->
            val message = "共享资料加载失败：${error.message ?: "网络异常"}"
            // On failure the earlier sharedPatient stays in state next to the new error message.
            _state.update {
                it.copy(sharedLoading = false, sharedError = message)
            }
            return message
        }
    }

    /** 按 me 接口返回同步本地身份与角色。 */
    private fun syncIdentity(token: String) {
        // Every failure here is ignored. A reply with a blank name is skipped. Otherwise only
        // name, org and role change, in both prefs and the session; phone and certNo stay as they
        // were.
        runCatching { remoteApi.me(token) }.onSuccess { me ->
            if (me.name.isBlank()) return
            val role = roleOf(me.role)
            prefs.edit().putString("name", me.name).putString("org", me.org)
                .putString("role", role.name).apply()
            _state.update {
                it.copy(session = it.session?.copy(name = me.name, org = me.org, role = role))
            }
        }
    }

    /** 同步药师工作台：合规开关、处方、待审、待核价与处方订单。 */
    private fun refreshPharmacy(token: String): String? = runCatching {
        // All lists are fetched before any state change, so one failure leaves the old lists and
        // only sets the error. As in refresh(), the compliance flags keep their previous values
        // when that call fails.
        val compliance = runCatching { remoteApi.compliance(token) }.getOrElse { _state.value.compliance }
        // Only the prescription list is retried. A failure in any of the three queue calls aborts
        // before the state update.
        val prescriptions = retryOnce { remoteApi.prescriptions(token) }
        val review = remoteApi.reviewQueue(token)
        val pricing = remoteApi.pricingQueue(token)
        val orders = remoteApi.rxOrders(token)
        // The prescription lists are converted with an empty fallback patient id, so every patient
        // id comes from the row's subjectId.
        _state.update { s ->
            s.copy(
                compliance = compliance,
                prescriptions = prescriptions.map { it.toPrescription("") },
                reviewQueue = review.map { it.toPrescription("") },
                pricingQueue = pricing.map { it.toPrescription("") },
                pharmacyOrders = orders.map { toPharmacyOrder(it) },
                error = null,
            )
        }
    }.exceptionOrNull()?.let { e ->
        val message = "同步失败：${e.message ?: "网络异常"}"
        _state.update { it.copy(error = message) }
        message
    }

    /** 远程方剂库；未登录或失败时返回空。 */
    fun tcmFormulas(): List<RemoteClinicalApi.RemoteFormulaSource> {
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.tcmFormulas(token) }.getOrDefault(emptyList())
    }

    /** 患者的外院报告；未登录或失败时返回空。 */
    fun hospitalReports(subjectId: String): List<RemoteClinicalApi.RemoteHospitalReport> {
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.hospitalReports(token, subjectId) }.getOrDefault(emptyList())
    }

    /** 保存问诊四诊结构化结果。 */
    fun saveStructuredFourExam(encounterId: String, exam: RemoteClinicalApi.StructuredFourExam): String? {
        val token = remoteToken() ?: return "请先登录"
        return runCatching { remoteApi.saveStructuredFourExam(token, encounterId, exam) }
            .exceptionOrNull()?.let { return it.message ?: "四诊保存失败" }
        return null
    }

    /** 读取该就诊保存过的四诊结构化结果；未登录或失败时返回 null。 */
    fun structuredFourExam(encounterId: String): RemoteClinicalApi.StructuredFourExam? {
        val token = remoteToken() ?: return null
        return runCatching { remoteApi.structuredFourExam(token, encounterId) }.getOrNull()
    }

    /** 药师审方：approved/returned/rejected 三档，退回/拒绝强制填写原因。 */
    fun reviewPrescription(rxId: String, decision: String, note: String, amountFen: Int = 0): String? {
        // Checks run in order: session, pharmacist role, note, amount, then known decision.
        // Because of that order, an unknown decision with a blank note reports the missing note
        // and not "未知审方结论".
        val session = _state.value.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可审方"
        if (decision != "approved" && note.isBlank()) return "退回或拒绝必须填写原因"
        // Amounts are in fen: 1250 means ¥12.50. An approval must carry a positive amount.
        if (decision == "approved" && amountFen <= 0) return "审方通过前须先核价（填写大于 0 的金额）"
        if (decision != "returned" && decision != "rejected" && decision != "approved") return "未知审方结论"
        val status = RxStatusContract.toDoctorStatus(RxStatusContract.fromServer(decision))
        // The local path updates the matching prescription. A blank note keeps the old review
        // note, and the amount changes only on approval. The prescription is also dropped from the
        // review queue.
        if (!remoteMode) {
            _state.update { s ->
                s.copy(
                    prescriptions = s.prescriptions.map {
                        if (it.id == rxId) {
                            it.copy(
                                status = status,
                                reviewNote = note.ifBlank { it.reviewNote },
                                amountFen = if (decision == "approved") amountFen else it.amountFen,
                            )
                        } else it
                    },
                    reviewQueue = s.reviewQueue.filter { it.id != rxId },
                )
            }
            log("处方审方", rxId, "药师判定：$decision" + if (note.isNotBlank()) "（$note）" else "")
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            // The audit entry is written only after the server accepts the review. The
            // refreshPharmacy result becomes the return value.
            remoteApi.review(token, rxId, decision, note, amountFen)
            log("处方审方", rxId, "药师判定：$decision · 核价 ${yuan(amountFen)}" + if (note.isNotBlank()) "（$note）" else "")
            refreshPharmacy(token)
        }.getOrElse { "审方失败：${it.message ?: "网络异常"}" }
    }

    // Pharmacy pricing, order and tea-job actions, and the consent and capture updates.
    // 补核价：本机模式直接改处方金额并移出核价队列；远程模式提交审核后刷新药房数据。
    fun pricePrescription(rxId: String, amountFen: Int): String? {
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可核价"
        // The amount is checked before the mode branch, so both paths reject zero and negative
        // values.
        if (amountFen <= 0) return "请输入大于 0 的核价金额"
        if (!remoteMode) {
            _state.update { cur ->
                cur.copy(
                    prescriptions = cur.prescriptions.map {
                        if (it.id == rxId) it.copy(amountFen = amountFen) else it
                    },
                    pricingQueue = cur.pricingQueue.filterNot { it.id == rxId },
                )
            }
            log("处方核价", rxId, "补核价 ${Companion.yuan(amountFen)}")
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            // The remote path reuses the review call with the decision "approved" and the note
            // "补核价" to record the price.
            remoteApi.review(token, rxId, "approved", "补核价", amountFen)
            log("处方核价", rxId, "补核价 ${Companion.yuan(amountFen)}")
            refreshPharmacy(token)
        }.getOrElse { "核价失败：${it.message ?: "网络异常"}" }
    }

    // 推进购药订单状态（仅远程模式、仅药师）；取消订单须填写原因。
    fun advanceOrder(orderId: String, status: String, note: String): String? {
        if (!remoteMode) return "本机模式不支持订单履约"
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可推进购药订单"
        // A note is required only for "cancelled". Any other status string is sent to the server
        // unchecked.
        if (status == "cancelled" && note.isBlank()) return "取消订单必须填写原因"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.advanceOrder(token, orderId, status, note)
            log("购药履约", orderId, "订单状态 → $status" + if (note.isBlank()) "" else "（$note）")
            refreshPharmacy(token)
        }.getOrElse { "订单更新失败：${it.message ?: "网络异常"}" }
    }

    // 只读拉取凉茶药事工单，不改 _state；失败时返回空列表。
    fun teaJobs(): List<RemoteClinicalApi.RemoteTeaJob> {
        // Read-only: _state is left alone, and every failure becomes an empty list.
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.teaJobs(token) }.getOrElse { emptyList() }
    }

    // 推进凉茶药事工单到下一状态（仅远程模式、仅药师）。
    fun advanceTeaJob(jobId: String): String? {
        if (!remoteMode) return "本机模式不支持药事工单"
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可推进凉茶药事工单"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            // The server chooses the next state, and its statusLabel is what gets logged. No
            // refresh follows, so the caller has to reload the list itself.
            val t = remoteApi.advanceTeaJob(token, jobId)
            log("凉茶药事", jobId, "工单状态 → ${t.statusLabel}")
            // The cast makes the runCatching value a String?, so that getOrElse can return a
            // message.
            null as String?
        }.getOrElse { "工单更新失败：${it.message ?: "网络异常"}" }
    }

    // 退回凉茶药事工单（仅远程模式、仅药师）；退回依据去除首尾空白后至少 5 字。
    fun rejectTeaJob(jobId: String, reason: String): String? {
        if (!remoteMode) return "本机模式不支持药事工单"
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可处理凉茶药事工单"
        // The reason is trimmed before it is measured: "  abcd  " counts as four characters and is
        // rejected.
        if (reason.trim().length < 5) return "退回须写明依据（≥5 字）"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.rejectTeaJob(token, jobId, reason.trim())
            log("凉茶药事", jobId, "工单已退回：${reason.trim()}")
            null as String?
        }.getOrElse { "退回失败：${it.message ?: "网络异常"}" }
    }

    // 切换同意：必需授权不可撤回。远程模式先同步后端，失败则不改本地状态；
    // 撤回时将对应的已采集项置为需重拍。
    fun toggleConsent(encounterId: String, purpose: ConsentPurpose): String? {
        // Required purposes are refused before anything else. After that, the encounter and a
        // consent entry for this purpose must exist in state.
        if (purpose.required) return "诊疗必需授权不可撤回；如需终止，请结束本次就诊并转实体"
        val current = _state.value
        val encounter = current.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        val consents = current.consentsFor(encounterId)
        val consent = consents.first { it.purpose == purpose }
        // The new value is the opposite of the current one, so repeated calls alternate between
        // granted and withdrawn.
        val nextGranted = !consent.granted
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            runCatching {
                // The server call uses the patient id and the purpose's lowercase name. On failure
                // the method returns before any local change, so the local consents and the server
                // stay in step.
                remoteApi.saveConsent(token, encounter.patient.id, purpose.name.lowercase(), nextGranted)
            }.onFailure { return "授权变更失败：${it.message ?: "网络异常"}" }
        }
        // Only the toggled purpose gets a fresh timestamp. The other items keep their own.
        val nextConsents = consents.map {
            if (it.purpose == purpose) it.copy(granted = nextGranted, at = now()) else it
        }
        _state.update { cur ->
            cur.copy(consents = cur.consents + (encounterId to nextConsents))
        }
        // Persisted after the state update, so the stored map includes this change.
        persistConsents()
        // Withdrawing a consent turns DONE capture tasks of the matching codes into RETAKE and
        // notes why. Pending tasks stay as they are. Granting again does not restore anything.
        if (!nextGranted) {
            val affected = when (purpose) {
                ConsentPurpose.AUDIO -> setOf("A04")
                ConsentPurpose.IMAGE -> setOf("A02", "A03")
                ConsentPurpose.PULSE -> setOf("A05")
                else -> emptySet()
            }
            if (affected.isNotEmpty()) {
                // The capture session is read after the consent update. A missing session means
                // there are no tasks to reset.
                val session = _state.value.captureFor(encounterId)
                if (session != null) {
                    _state.update { cur ->
                        cur.copy(captures = cur.captures + (encounterId to session.copy(tasks = session.tasks.map {
                            if (it.code in affected && it.status == CaptureStatus.DONE) {
                                it.copy(status = CaptureStatus.RETAKE, quality = "授权已撤回 · 需重新采集")
                            } else it
                        })))
                    }
                }
            }
        }
        log("同意变更", encounterId, "${purpose.label} → ${if (nextGranted) "授权" else "撤回"}")
        return null
    }

    // 采集状态：标记已采集前校验对应授权。
    fun setCaptureStatus(encounterId: String, taskId: String, status: CaptureStatus): String? {
        // The consent checks apply only when a task is marked DONE. Any other status is accepted
        // for any task.
        val session = _state.value.captureFor(encounterId) ?: return "采集会话不存在"
        val task = session.tasks.firstOrNull { it.id == taskId } ?: return "采集任务不存在"
        val consents = _state.value.consentsFor(encounterId)
        if (status == CaptureStatus.DONE) {
            // A04 needs AUDIO, A02 and A03 need IMAGE, and A05 needs PULSE. These are the same
            // code pairings that toggleConsent resets when a consent is withdrawn.
            if (task.code == "A04" && consents.none { it.purpose == ConsentPurpose.AUDIO && it.granted }) {
                return "未获录音授权，不能标记已采集；请先完成分项同意"
            }
            if ((task.code == "A02" || task.code == "A03") && consents.none { it.purpose == ConsentPurpose.IMAGE && it.granted }) {
                return "未获影像授权，不能标记已采集；请先完成分项同意"
            }
            if (task.code == "A05" && consents.none { it.purpose == ConsentPurpose.PULSE && it.granted }) {
                return "未获脉波设备授权，不能标记已采集"
            }
        }
        // 标记已采集时质量默认“合格”；改回待采集时清空时间。
        _state.update { cur ->
            cur.copy(captures = cur.captures + (encounterId to session.copy(tasks = session.tasks.map {
                // Any status other than PENDING stamps the current time. RETAKE and PENDING leave
                // the existing quality text as it is.
                if (it.id == taskId) it.copy(
                    status = status,
                    quality = if (status == CaptureStatus.DONE) (it.quality ?: "合格") else it.quality,
                    updatedAt = if (status == CaptureStatus.PENDING) null else now(),
                ) else it
            })))
        }
        log("采集状态", encounterId, "${task.code} ${task.title} → ${status.label}")
        return null
    }

    /**
     * Toggles this session's offline flag and copies the new value into the global settings.
     * Settings are not written to prefs here. False is returned both when no session exists and
     * when the session goes back online.
     */
    fun toggleOffline(encounterId: String): Boolean {
        val current = _state.value
        val session = current.captureFor(encounterId) ?: return false
        val offline = !session.offline
        _state.update { st ->
            st.copy(
                captures = st.captures + (encounterId to session.copy(offline = offline)),
                // The global offline setting follows the last toggled session.
                settings = st.settings.copy(offlineMode = offline)
            )
        }
        log("离线切换", encounterId, if (offline) "进入离线采集，结果暂存本机待回传" else "恢复在线，提交采集时再同步服务端")
        return offline
    }

    fun submitCapture(encounterId: String): String? {
        val session = _state.value.captureFor(encounterId) ?: return "采集会话不存在"
        // A submitted session cannot be submitted again through this method.
        if (session.submitted) return "本次采集已提交，如需补采请在大师下发任务后执行"
        if (session.blockedCount > 0) {
            // The message lists the required tasks that are not DONE, joined with "、".
            val blocked = session.tasks
                .filter { it.required && it.status != CaptureStatus.DONE }
                .joinToString("、") { "${it.code} ${it.title}" }
            return "还有 ${session.blockedCount} 项必需采集未完成：$blocked"
        }
        // In remote mode the timestamp comes from the server's submittedAt. In local mode it is
        // null for an offline session and the current time otherwise.
        val ts = if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            // Each task is sent with its enum status name, and a null quality is sent as "".
            val tasksArr = JSONArray()
            session.tasks.forEach { t ->
                tasksArr.put(JSONObject().apply {
                    put("code", t.code)
                    put("title", t.title)
                    put("status", t.status.name)
                    put("quality", t.quality ?: "")
                    put("required", t.required)
                })
            }
            runCatching {
                // On failure the method returns early, so the session is not marked submitted.
                remoteApi.submitCapture(
                    token,
                    encounterId,
                    tasksArr,
                    offline = session.offline
                ).submittedAt
            }.getOrElse { return "采集提交失败：${it.message ?: "网络异常"}" }
        } else {
            if (session.offline) null else now()
        }
        // The snapshot read at the start is written back with submitted set, so any task change
        // made in between would be overwritten.
        _state.update { st ->
            st.copy(
                captures = st.captures + (encounterId to session.copy(submitted = true, lastSyncAt = ts))
            )
        }
        log("采集提交", encounterId, "A01–A11 已核对并交接；A03/A09 等质量问题已显式标注")
        return null
    }

    /**
     * Runs a local rule scan with no model call. It counts required tasks that are not DONE and
     * collects RETAKE tasks; from those come the findings, the status and a list of suggested
     * tasks.
     */
    fun runAgent(encounterId: String): String? {
        val st = _state.value
        val encounter = st.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        val session = st.captureFor(encounterId) ?: return "尚无采集会话"
        val blocked = session.tasks.count { it.required && it.status != CaptureStatus.DONE }
        val retake = session.tasks.filter { it.status == CaptureStatus.RETAKE }
        // Example: one required task pending and two tasks in RETAKE gives two retake findings and
        // one blocked finding, plus one line each for A08 or A09 when either is not DONE.
        val finds = buildList {
            retake.forEach { add("${it.code} ${it.title}：质量不达标，需按提示复采") }
            if (session.tasks.any { it.code == "A08" && it.status != CaptureStatus.DONE }) {
                add("HDEB-E 环境参数缺失，睡眠环境归因不完整")
            }
            if (session.tasks.any { it.code == "A09" && it.status != CaptureStatus.DONE }) {
                add("HDEB-B 生理生化缺失，近 2 周血糖无法核验")
            }
            if (blocked > 0) add("必需采集仍有 $blocked 项未完成，不得进入辨证")
        }
        // BLOCKED takes precedence over WAITING. DONE is reached only when there are no blocked
        // and no retake tasks, and progress is then 1 instead of 0.75.
        val status = when {
            blocked > 0 -> AgentStatus.BLOCKED
            retake.isNotEmpty() -> AgentStatus.WAITING
            else -> AgentStatus.DONE
        }
        // The id comes from the millisecond clock, so two runs started in the same millisecond
        // would share an id.
        val run = AgentRun(
            id = "RUN-${System.currentTimeMillis()}",
            encounterId = encounterId,
            patientName = encounter.patient.name,
            title = "主动感知 · 补采规划",
            kind = "感知 / 补采",
            status = status,
            progress = if (status == AgentStatus.DONE) 1f else 0.75f,
            model = "本机规则",
            startedAt = now(),
            duration = "本次",
            steps = listOf(
                AgentStep("证据完整性检查", "done", "扫描 ${session.tasks.size} 项采集与分项同意"),
                AgentStep("异常与风险发现", "done", "${finds.size} 条待处理"),
                AgentStep(
                    "生成补采任务",
                    if (blocked > 0) "wait" else "done",
                    "仅生成任务，不替代医师判断"
                ),
                AgentStep("等待医师确认", "wait", "AI 不签署、不下诊断")
            ),
            findings = finds.ifEmpty { listOf("本次证据完整，未发现需补采项") },
            suggestedTasks = session.tasks
                .filter { it.status != CaptureStatus.DONE }
                .map { "${it.code} ${it.title}" }
        )
        // The new run goes to the front of the list. Every RETAKE task in the session snapshot is
        // flagged as a supplement.
        _state.update { s ->
            s.copy(
                agentRuns = listOf(run) + s.agentRuns,
                captures = s.captures + (
                    encounterId to session.copy(
                        tasks = session.tasks.map { task ->
                            if (task.status == CaptureStatus.RETAKE) {
                                // Every RETAKE task is flagged as a supplement each time the
                                // agent runs.
                                task.copy(supplement = true)
                            } else {
                                task
                            }
                        }
                    )
                    )
            )
        }
        log("智能体运行", encounterId, "主动感知完成：${finds.size} 条发现，状态 ${status.label}")
        return null
    }

    fun confirmAgentRun(runId: String): String? {
        val s = _state.value
        // Accepted only when the session's role can act as master. A missing session fails the
        // same check.
        if (s.session?.role?.canActAsMaster != true) {
            return "仅接诊医师可确认智能体结果"
        }
        val run = s.agentRuns.firstOrNull { it.id == runId } ?: return "运行记录不存在"
        _state.update { st ->
            st.copy(
                agentRuns = st.agentRuns.map { r ->
                    if (r.id == runId) {
                        // Confirming sets the run to DONE with full progress and turns every step
                        // still in "wait" into "done".
                        r.copy(
                            status = AgentStatus.DONE,
                            progress = 1f,
                            steps = r.steps.map { step ->
                                if (step.state == "wait") step.copy(state = "done") else step
                            }
                        )
                    } else {
                        r
                    }
                }
            )
        }
        log("智能体确认", run.encounterId, "医师确认运行 ${run.id}；结果仍须本人判断")
        return null
    }

    fun acceptConsult(id: String): String? {
        val s = _state.value
        if (s.session?.role?.canActAsMaster != true) {
            return "学徒不得接受会诊或出具意见"
        }
        val consult = s.consults.firstOrNull { it.id == id } ?: return "会诊不存在"
        // Only INVITED consults can be accepted, so a second accept returns an error.
        if (consult.status != ConsultStatus.INVITED) return "该会诊已被处理"
        _state.update { st ->
            st.copy(
                consults = st.consults.map { c ->
                    if (c.id == id) {
                        c.copy(status = ConsultStatus.ACCEPTED)
                    } else {
                        c
                    }
                }
            )
        }
        log("接受会诊", id, "已接受 ${consult.fromOrg} 的会诊邀请")
        return null
    }

    /**
     * Unlike acceptConsult, this does not check the consult's current status. Each call appends
     * one more opinion and sets the status to OPINION.
     */
    fun addConsultOpinion(
        id: String,
        text: String,
    ): String? {
        if (text.isBlank()) return "请填写会诊意见"
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得出具会诊意见"
        val consult = _state.value.consults.firstOrNull { it.id == id } ?: return "会诊不存在"
        // The opinion is signed with the session's name and org at the current time, and the text
        // is trimmed.
        val opinion = ConsultOpinion(session.name, session.org, now(), text.trim())
        _state.update { s ->
            s.copy(
                consults =
                    s.consults.map {
                        if (it.id == id) {
                            it.copy(
                                status = ConsultStatus.OPINION,
                                opinions = it.opinions + opinion,
                            )
                        } else {
                            it
                        }
                    },
            )
        }
        log("会诊意见署名", id, "患者 ${consult.patientName}；意见仅代表本人")
        return null
    }

    fun createPrivacyView(
        encounterId: String,
        purpose: ConsentPurpose,
    ): String? {
        // Required purposes never produce a copy.
        if (purpose.required) return "该用途不需要生成脱敏副本"
        val consent = _state.value.consentsFor(encounterId).firstOrNull { it.purpose == purpose }
        if (consent?.granted != true) {
            // A refusal is recorded as a risk audit event before the message is returned.
            log("拒绝生成脱敏副本", encounterId, "未获「${purpose.label}」授权", true)
            return "未获「${purpose.label}」授权，已拒绝生成副本并留痕"
        }
        val encounter =
            _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        // The id comes from the millisecond clock. The expiry is the local date 30 days from now,
        // as an ISO yyyy-MM-dd string.
        val stamp = System.currentTimeMillis()
        val view =
            PrivacyView(
                id = "PV-$stamp",
                patientName = encounter.patient.name,
                encounterId = encounterId,
                purpose = purpose.label,
                scope =
                    when (purpose) {
                        ConsentPurpose.RESEARCH -> "睡眠与代谢关联字段；去标识，不含原件"
                        ConsentPurpose.TRAINING -> "脱敏文本；不进供应商通用模型"
                        ConsentPurpose.TEACHING -> "主诉、四诊结论与辨证思路；去除姓名/手机/住址/就诊号"
                        else -> "按用途最小化"
                    },
                createdAt = now(),
                expiresAt =
                    LocalDateTime
                        .now()
                        .plusDays(30)
                        .toLocalDate()
                        .toString(),
                active = true,
                note = "副本生成即留痕；撤回后不再产生新副本",
            )
        // The newest view goes first, and earlier views for the same purpose stay.
        _state.update { it.copy(privacyViews = listOf(view) + it.privacyViews) }
        log("生成脱敏副本", encounterId, "${purpose.label} · ${view.id}")
        return null
    }

    /**
     * An unknown id returns quietly. A revoked view stays in the list, marked inactive, so its
     * history remains visible.
     */
    fun revokePrivacyView(id: String) {
        val view = _state.value.privacyViews.firstOrNull { it.id == id } ?: return
        _state.update { s ->
            s.copy(
                privacyViews =
                    s.privacyViews.map { if (it.id == id) it.copy(active = false) else it },
            )
        }
        log("撤销脱敏副本", view.encounterId, "${view.purpose} · $id 已失效")
    }

    fun toggleKnowledgeGrant(index: Int): String? {
        val s = _state.value
        val me = s.session
        // Only a session whose role can act as master may change a grant.
        if (me == null || !me.role.canActAsMaster) return "仅大师本人可授权或撤销私人经验"
        val item = s.knowledge.getOrNull(index) ?: return "条目不存在"
        _state.update { st ->
            st.copy(
                knowledge =
                    st.knowledge.mapIndexed { i, k ->
                        if (i == index) {
                            // Every toggled item flips granted. Only restricted items also get new
                            // scope text; the others keep their scope.
                            val wasGranted = k.granted
                            k.copy(
                                granted = !wasGranted,
                                scope =
                                    if (k.restricted) {
                                        if (wasGranted) "私人经验 · 未授权" else "私人经验 · 已授权教学"
                                    } else {
                                        k.scope
                                    },
                            )
                        } else {
                            k
                        }
                    },
            )
        }
        // item is the value before the toggle, so a previously granted item logs "撤销授权".
        log("知识授权", item.title, if (item.granted) "撤销授权" else "授权范围扩大")
        return null
    }

    /**
     * The state is changed first, then each field is written under a key with the "settings_"
     * prefix that restoreSettings reads.
     */
    fun updateSettings(settings: DoctorSettings) {
        _state.update { it.copy(settings = settings) }
        prefs
            .edit()
            .putFloat("settings_fontScale", settings.fontScale)
            .putBoolean("settings_voiceGuide", settings.voiceGuide)
            .putBoolean("settings_offlineMode", settings.offlineMode)
            .putBoolean("settings_lockScreen", settings.lockScreen)
            .putString("settings_agentStyle", settings.agentStyle)
            .putString("settings_agentRigor", settings.agentRigor)
            .putBoolean("settings_agentTerminology", settings.agentTerminology)
            .putBoolean("settings_highContrast", settings.highContrast)
            .apply()
        log("设置变更", "本机", "字号 ${settings.fontScale} · 播报 ${settings.voiceGuide} · 离线 ${settings.offlineMode}")
    }

    /**
     * Absent keys fall back to the defaults of a fresh DoctorSettings. Stored null strings fall
     * back the same way.
     */
    private fun restoreSettings(): DoctorSettings {
        val d = DoctorSettings()
        return DoctorSettings(
            fontScale = prefs.getFloat("settings_fontScale", d.fontScale),
            voiceGuide = prefs.getBoolean("settings_voiceGuide", d.voiceGuide),
            offlineMode = prefs.getBoolean("settings_offlineMode", d.offlineMode),
            lockScreen = prefs.getBoolean("settings_lockScreen", d.lockScreen),
            agentStyle = prefs.getString("settings_agentStyle", d.agentStyle) ?: d.agentStyle,
            agentRigor = prefs.getString("settings_agentRigor", d.agentRigor) ?: d.agentRigor,
            agentTerminology = prefs.getBoolean("settings_agentTerminology", d.agentTerminology),
            highContrast = prefs.getBoolean("settings_highContrast", d.highContrast),
        )
    }

    /** 登记时勾选的教学授权：远程模式先同步后端，成功后写入本地同意表。 */
    private fun grantTeachingAtRegistration(encounterId: String, patientId: String, token: String?): Boolean {
        // A null token skips the server call. A failed call returns false before any local change,
        // and the registration counts the grant as not given.
        if (token != null) {
            runCatching { remoteApi.saveConsent(token, patientId, ConsentPurpose.TEACHING.name.lowercase(), true) }
                .onFailure { return false }
        }
        // Only an existing TEACHING entry for the encounter is updated; other consents keep their
        // values.
        val next = _state.value.consentsFor(encounterId).map {
            if (it.purpose == ConsentPurpose.TEACHING) it.copy(granted = true, at = now()) else it
        }
        _state.update { it.copy(consents = it.consents + (encounterId to next)) }
        persistConsents()
        return true
    }

    /** 新增患者建档（首诊挂号），返回就诊编号。 */
    fun registerPatient(
        name: String,
        gender: String,
        age: Int,
        chief: String,
        historyTags: List<String>,
        teachingGranted: Boolean,
    ): String {
        // 远端模式：建档落服务端获正式 encounter，不本机自造 ENC-LOCAL。
        if (remoteMode) {
            // The method returns the new encounter id, so a missing token or a failed call throws
            // IllegalStateException through error() instead of returning a message. Callers must
            // catch it.
            val token = remoteToken() ?: error("请先登录")
            val r =
                runCatching {
                    remoteApi.registerPatient(token, name.trim(), gender, age, chief.trim(), historyTags)
                }
            val remote = r.getOrElse { th -> error("登记失败：${th.message ?: "网络异常"}") }
            // The server's encounter is prepended, and a capture session is added when its status
            // is waiting or in consult.
            val enc = remote.toEncounter()
            _state.update { st -> st.copy(encounters = listOf(enc) + st.encounters, captures = st.captures.withSessionsFor(listOf(enc))) }
            // A failed teaching-consent sync does not undo the registration. It is logged as a
            // risk event and treated as not granted.
            if (teachingGranted && !grantTeachingAtRegistration(enc.id, enc.patient.id, token)) {
                log("同意变更", enc.id, "教学授权同步失败，按未授权处理", true)
            }
            log("患者登记", enc.id, "${enc.patient.name} · ${enc.reason}")
            return enc.id
        }
        // The local path builds the ids from the millisecond clock and clamps the age to 0..120,
        // so 130 is stored as 120.
        val base = System.currentTimeMillis()
        val encId = "ENC-LOCAL-$base"
        val newPatient =
            Patient(
                id = "p-local-$base",
                name = name.trim(),
                age = age.coerceIn(0, 120),
                gender = gender,
                tag = "初诊",
            )
        // A local encounter starts with only the inquiry filled from the chief complaint. The
        // other four exam kinds and all four HDEB domains are marked as not captured.
        val enc =
            Encounter(
                id = encId,
                patient = newPatient,
                status = EncounterStatus.WAITING,
                reason = chief.trim(),
                chiefComplaint = chief.trim(),
                presentIllness = "现场登记，详细病史待问诊补充。",
                pastHistory = if (historyTags.isEmpty()) "未填写" else historyTags.joinToString("、"),
                medication = "待药师核对。",
                keyIssues = listOf(chief.trim()),
                risks = emptyList(),
                candidates = emptyList(),
                missing = listOf("四诊采集", "HDEB 证据", "用药清单核对"),
                fourExam =
                    listOf(
                        FourExam("问诊", listOf(chief.trim()), "人工记录", "warn", "现场登记", now()),
                        FourExam("舌象", emptyList(), "未采集", "missing", "—", "—"),
                        FourExam("面象", emptyList(), "未采集", "missing", "—", "—"),
                        FourExam("语音", emptyList(), "未采集", "missing", "—", "—"),
                        FourExam("脉象", emptyList(), "未采集", "missing", "—", "—"),
                    ),
                hdeb =
                    listOf(
                        HdebDomain("H", "人文神识", 0, 2, listOf(HdebItem("情志状态", "未采集", false), HdebItem("依从性", "未采集", false))),
                        HdebDomain("D", "饮食摄入", 0, 1, listOf(HdebItem("饮食结构", "未采集", false))),
                        HdebDomain("E", "环境参数", 0, 1, listOf(HdebItem("睡眠环境", "未采集", false))),
                        HdebDomain("B", "生理生化", 0, 1, listOf(HdebItem("近期指标", "未采集", false))),
                    ),
                slot = now().takeLast(5),
                day = LocalDate.now().toString(),
            )
        // New encounters go first. Their WAITING status means withSessionsFor creates a capture
        // session for them.
        _state.update { it.copy(encounters = listOf(enc) + it.encounters, captures = it.captures.withSessionsFor(listOf(enc))) }
        if (teachingGranted) grantTeachingAtRegistration(encId, newPatient.id, null)
        log("患者登记", encId, "姓名 ${name.trim()} · $gender · $age 岁 · 主诉 ${chief.trim()} · 教学授权 $teachingGranted")
        return encId
    }

    // The methods that start a consultation, mark an arrival status change and register a
    // walk-in patient.
    fun startEncounter(encounterId: String): String? {
        // Checks run in order: session, master role, encounter exists, not COMPLETED, not UNKNOWN.
        // Any other status can be started.
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得进入静默侍诊"
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        if (encounter.status == EncounterStatus.COMPLETED) return "本次就诊已完成"
        if (encounter.status == EncounterStatus.UNKNOWN) return "本次就诊状态待核对，请刷新后重试"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            // The server call sends the encounter's current version. On failure nothing changes
            // locally.
            val result = runCatching { remoteApi.accept(token, encounterId, encounter.version) }
            result.exceptionOrNull()?.let { return "接诊失败：${it.message ?: "网络异常"}" }
        }
        // The status, the arrival and a version one higher are set locally. There is no refresh
        // and no audit entry here.
        _state.update { current ->
            current.copy(
                encounters = current.encounters.map {
                    if (it.id == encounterId) {
                        it.copy(
                            status = EncounterStatus.IN_CONSULT,
                            arrival = ArrivalStatus.CHECKED_IN,
                            version = it.version + 1
                        )
                    } else {
                        it
                    }
                }
            )
        }
        return null
    }

    /** 手工维护到诊状态；按状态机校验允许的变更。 */
    fun markArrival(encounterId: String, status: ArrivalStatus): String? {
        // The transition is checked against arrivalTransitions and applied to local state only; no
        // server call is made, in either mode.
        val session = _state.value.session ?: return "请先登录"
        if (session.role == DoctorRole.PHARMACIST) return "药师不可修改到诊状态"
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId }
            ?: return "就诊记录不存在"
        // 已完成或已转诊的就诊不允许再改到诊状态
        if (encounter.status == EncounterStatus.COMPLETED || encounter.status == EncounterStatus.REFERRED) return "本次就诊已结束，不能修改到诊状态"
        if (encounter.status == EncounterStatus.UNKNOWN) return "本次就诊状态待核对，请刷新后再修改到诊状态"
        // An arrival status missing from the map gets an empty set, so every change from it is
        // rejected.
        val allowed = arrivalTransitions[encounter.arrival].orEmpty()
        // Example: LATE → CANCELLED is rejected because LATE allows only CHECKED_IN and NO_SHOW,
        // while CONFIRMED → CANCELLED passes.
        if (status !in allowed) {
            return "不允许从「${encounter.arrival.label}」直接改为「${status.label}」"
        }
        _state.update { current ->
            current.copy(
                encounters = current.encounters.map {
                    if (it.id == encounterId) {
                        it.copy(
                            arrival = status,
                            // 转诊 / 取消同步改就诊状态；从取消恢复时回到候诊
                            status = when (status) {
                                // REFERRED and CANCELLED also set the encounter status. Any other
                                // arrival restores WAITING if the encounter was cancelled; for
                                // example, CANCELLED → CONFIRMED puts it back in the waiting list.
                                ArrivalStatus.REFERRED -> EncounterStatus.REFERRED
                                ArrivalStatus.CANCELLED -> EncounterStatus.CANCELLED
                                else -> if (it.status == EncounterStatus.CANCELLED) EncounterStatus.WAITING else it.status
                            }
                        )
                    } else {
                        it
                    }
                }
            )
        }
        log("到诊状态", encounterId, "${encounter.patient.name} → ${status.label}")
        return null
    }

    /** 登记现场加号患者。 */
    fun registerWalkIn(name: String, age: String, gender: String, reason: String): String? {
        val session = _state.value.session ?: return "请先登录"
        if (session.role == DoctorRole.PHARMACIST) return "药师不可登记加号"
        if (name.isBlank()) return "请填写患者姓名"
        // Age text that is not an integer is rejected first, then any value outside 0..120.
        val ageInt = age.toIntOrNull() ?: return "请填写有效年龄"
        if (ageInt !in 0..120) return "年龄需在 0–120 之间"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            // A blank reason is replaced with "现场加号" before sending, and no history tags are
            // passed.
            val safeReason = reason.trim().ifBlank { "现场加号" }
            val saved = runCatching {
                remoteApi.registerPatient(token, name.trim(), gender, ageInt, safeReason)
            }.getOrElse { error ->
                return "加号登记失败：${error.message ?: "网络异常"}"
            }
            val encounter = saved.toEncounter()
            // An encounter that already has the same id is removed before the new one is
            // prepended, so the list never holds two copies.
            _state.update { current ->
                current.copy(
                    encounters = listOf(encounter) + current.encounters.filterNot { it.id == encounter.id },
                    captures = current.captures.withSessionsFor(listOf(encounter)),
                )
            }
            log("加号登记", encounter.id, "${encounter.patient.name} · ${encounter.patient.age}岁 · ${encounter.reason}")
            return null
        }
        val now = LocalDateTime.now()
        // The local serial is the last four digits of the millisecond clock. The encounter id is
        // "ENC-", then the date as yyyyMMdd, then "-W" and the serial.
        val serial = System.currentTimeMillis().toString().takeLast(4)
        val patient = Patient(
            id = "p-walk-$serial",
            name = name.trim(),
            age = ageInt,
            gender = gender,
            tag = "加号"
        )
        // A local walk-in starts CHECKED_IN with empty exam and HDEB lists. The slot is the
        // current HH:mm.
        val encounter = Encounter(
            id = "ENC-${now.format(DateTimeFormatter.ofPattern("yyyyMMdd"))}-W$serial",
            patient = patient,
            status = EncounterStatus.WAITING,
            arrival = ArrivalStatus.CHECKED_IN,
            reason = reason.ifBlank { "现场加号" },
            chiefComplaint = reason.ifBlank { "现场加号" },
            presentIllness = "现场加号登记，资料待补采。",
            pastHistory = "待补采",
            medication = "待核对",
            keyIssues = listOf("现场加号", "资料待补"),
            risks = emptyList(),
            candidates = emptyList(),
            missing = listOf("四诊采集", "既往史", "用药清单"),
            fourExam = emptyList(),
            hdeb = emptyList(),
            slot = now.format(DateTimeFormatter.ofPattern("HH:mm")),
            day = LocalDate.now().toString()
        )
        _state.update { it.copy(encounters = listOf(encounter) + it.encounters, captures = it.captures.withSessionsFor(listOf(encounter))) }
        log("加号登记", encounter.id, "${patient.name} · ${patient.age}岁 · ${encounter.reason}")
        return null
    }

    // 签署医案：校验登录、角色、就诊状态与处方安全规则后，生成已签署医案、待审处方与随访任务。
    fun signEncounter(encounterId: String, draft: RecordDraft, followUpDays: Int, selectedTaskIndexes: Set<Int>): String? {
        // Checks run in order: session, master role, encounter exists, not cancelled or referred,
        // no signed record yet. Only one signed record per encounter comes through here;
        // corrections go through amendRecord.
        val current = _state.value
        val session = current.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得签署或开方"
        val encounter = current.encounters.find { it.id == encounterId } ?: return "就诊记录不存在"
        if (encounter.status == EncounterStatus.CANCELLED || encounter.status == EncounterStatus.REFERRED) {
            return "本次就诊已${encounter.status.label}，不能签署或开方；如需继续诊疗请重新挂号"
        }
        if (current.records.any { it.encounterId == encounterId && it.status == RecordStatus.SIGNED }) {
            return "本次医案已签署，更正须新建版本"
        }
        // Required draft fields come from FormulaTools. Nothing is sent while any of them is
        // missing.
        val missing = FormulaTools.missingFields(draft)
        if (missing.isNotEmpty()) return "签署前请完成：${missing.joinToString("、")}"
        val formulaLines = FormulaTools.parseLines(draft.formula)
        val parsedDoses = FormulaTools.parseDoses(draft.formula)
        // 方中解析出药味时才过处方安全规则：妊娠禁忌以外的命中一律拦截；
        // 妊娠禁忌对女性患者拦截，对非女性患者只在处方备注中提示药师复核。
        val pregnancyWarning = if (formulaLines.isNotEmpty()) {
            // Rules load synchronously through the application context. If loading fails, signing
            // stops instead of going ahead without the checks.
            val prescriptionRules = runCatching { PrescriptionRuleArchive.loadBlocking(appContext) }.getOrElse { e ->
                return "处方安全规则加载失败，暂不能签署：${e.message ?: "请重试"}"
            }
            val ruleLines = formulaLines.map { it.name }
            val ruleHits = prescriptionRules.check(ruleLines)
            // Every rule hit except the pregnancy type blocks signing. The message lists the
            // distinct blocking types and then each hit's title and detail.
            val ruleBlocks = ruleHits.filter { it.type != "妊娠禁忌" }
            if (ruleBlocks.isNotEmpty()) {
                val types = ruleBlocks.map { it.type }.distinct().joinToString("、")
                return "处方含${types}，不能签署：" + ruleBlocks.joinToString("；") { "${it.title}（${it.detail}）" }
            }
            val pregnancyRule = ruleHits.firstOrNull { it.type == "妊娠禁忌" }
            if (pregnancyRule != null) {
                // The patient counts as female when the gender text contains "女". A pregnancy hit
                // then blocks signing. Otherwise it only becomes a warning added to the local
                // prescription's review note.
                if (encounter.patient.gender.contains("女")) {
                    return "患者为女性，方中含妊娠禁忌药味（${pregnancyRule.title}），须先确认孕产状态并调整后方可签署"
                }
                "方中含妊娠禁忌歌所列药味（${pregnancyRule.title}），患者非女性，药师复核时须确认孕产状态。"
            } else ""
        } else ""
        // 未选随访任务时默认取第一项。
        val chosenTaskIndexes = if (selectedTaskIndexes.isEmpty()) setOf(0) else selectedTaskIndexes
        // Keeps the templates whose index was chosen and swaps each pair. Template pairs are
        // (method, title), as buildFollowUps unpacks them, so the remote call gets (title,
        // method).
        val chosenTasks = DemoData.taskTemplates.mapIndexed { i, pair -> i to pair }.filter { it.first in chosenTaskIndexes }.map { it.second.second to it.second.first }
        // When no dose count can be parsed from the formula, 7 is used.
        val doses = parsedDoses ?: 7

        var remoteSign: RemoteClinicalApi.SignResult? = null
        if (remoteMode) {
            val t = remoteToken() ?: return "请先登录"
            // The encounter's version and exam lists go with the draft, together with a fixed
            // usage text. On failure the method returns before any local change.
            val r = runCatching {
                remoteApi.sign(t, encounterId, encounter.version, draft, formulaLines, 0, doses, "每日 1 剂，水煎分两次温服", null, followUpDays, chosenTasks, encounter.fourExam, encounter.hdeb)
            }
            r.exceptionOrNull()?.let { e ->
                return "签署失败：${e.message ?: "网络异常"}"
            }
            remoteSign = r.getOrThrow()
        }

        val signedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // 远端模式优先采用服务器返回的医案与处方，否则在本地生成。
        val visitRecord = remoteSign?.record?.let { it.toVisitRecord(encounter.patient.id) }
            ?: VisitRecord(
                id = "REC-$encounterId", encounterId = encounterId, patientId = encounter.patient.id, patientName = encounter.patient.name, chiefComplaint = draft.chiefComplaint, presentIllness = draft.presentIllness, fourExam = draft.fourExam, syndrome = draft.syndrome, treatment = draft.treatment, formula = draft.formula, advice = draft.advice, followUp = draft.followUp, syndromeAnalysis = draft.syndromeAnalysis, formulaAnalysis = draft.formulaAnalysis, nursing = draft.nursing, outcome = draft.outcome, doctorName = session.name, signedAt = signedAt, status = RecordStatus.SIGNED
            )
        val rx =
            remoteSign?.prescription?.let { it.toPrescription(encounter.patient.id) }
                ?: Prescription(
                    id = "RX-$encounterId", patientId = encounter.patient.id, patientName = encounter.patient.name, encounterId = encounterId, doctorName = session.name, signedAt = signedAt, amountFen = 0, doses = doses, status = RxStatus.PENDING, items = formulaLines,
                    reviewNote = buildString {
                        // The note depends on whether any herb lines were parsed, and a pregnancy
                        // warning, if present, is added after it.
                        if (formulaLines.isEmpty()) append("未从方药中解析出药味（如\u201c自拟/见医嘱\u201d），须药师按医嘱录入后审方与核价。")
                        else append("待药师审方与核价；金额不由医生端写死。")
                        if (pregnancyWarning.isNotBlank()) append(" ").append(pregnancyWarning)
                    }
                )
        // The tasks use the same template order and index filter as the remote call. Each pair
        // goes in as (title, method), and the first risk text of the encounter becomes the
        // follow-up's risk.
        val followUp = FollowUp(
            encounterId = encounterId, patientId = encounter.patient.id, patientName = encounter.patient.name, syndrome = draft.syndrome, signedAt = signedAt, dueDays = followUpDays, remainDays = followUpDays, tasks = DemoData.taskTemplates.mapIndexed { i, pair -> FollowUpTask("TASK-$encounterId-$i", pair.second, pair.first, false) }.filterIndexed { i, _ -> i in chosenTaskIndexes }, risk = encounter.risks.firstOrNull()?.text
        )
        // The encounter becomes COMPLETED, and the signed record replaces this encounter's drafts.
        // The prescription and follow-up replace earlier entries with the same id or encounter.
        _state.update { s ->
            // 远端模式下审方队列由服务器同步，本地不插入。
            val reviewItems = if (remoteMode) s.reviewQueue else listOf(rx) + s.reviewQueue.filterNot { it.id == rx.id }
            s.copy(encounters = s.encounters.map { if (it.id == encounterId) it.copy(status = EncounterStatus.COMPLETED) else it }, records = listOf(visitRecord) + s.records.filterNot { it.encounterId == encounterId && it.status == RecordStatus.DRAFT }, prescriptions = listOf(rx) + s.prescriptions.filterNot { it.id == rx.id }, followUps = listOf(followUp) + s.followUps.filterNot { it.encounterId == encounterId }, reviewQueue = reviewItems)
        }
        // Runs after the update, so the removed draft also disappears from disk.
        persistDrafts()
        clearLiveSession(encounterId)
        log("医案签署", visitRecord.id, "签署 v${visitRecord.version}；处方按方药内容生成并进入审方队列，随访任务已提交")
        val currentCapture = _state.value.captureFor(encounterId)
        // Signing is allowed with an unsubmitted capture, but that is recorded as a risk event.
        if (currentCapture != null && !currentCapture.submitted) {
            log("签署留痕", encounterId, "采集未提交即签署，须医师确认证据完整性与缺口（A01–A11）", true)
        }
        if (remoteMode) {
            // A sync failure after signing is only logged as a risk event; the signature still
            // counts as done.
            refresh()?.let { err -> log("签署后同步", encounterId, err, true) }
        }
        return null
    }

    /**
     * Only a SIGNED record with a non-blank reason can be amended, and only by a role that can act
     * as master.
     */
    fun amendRecord(recordId: String, draft: RecordDraft, reason: String): String? {
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得签署或更正医案"
        if (reason.isBlank()) return "请填写更正原因，更正须留痕"
        val origin = _state.value.records.firstOrNull { it.id == recordId } ?: return "医案不存在"
        if (origin.status != RecordStatus.SIGNED) return "仅已签署医案可发起更正"

        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            val result = runCatching {
                remoteApi.amend(token, recordId, draft, reason, origin.version)
            }
            result.exceptionOrNull()?.let { e ->
                val msg = e.message.orEmpty()
                // A version conflict is recognized from the error text, either "VERSION_CONFLICT"
                // or "版本". Any other failure gets the general message.
                return if (msg.contains("VERSION_CONFLICT") || msg.contains("版本")) {
                    "版本冲突：${msg.ifBlank { "请刷新后重新发起更正" }}"
                } else {
                    "更正失败：${msg.ifBlank { "网络异常" }}"
                }
            }
            // After a successful server amendment, a sync failure is only logged as a risk event
            // before the metric is bumped.
            refresh()?.let { log("更正后同步", recordId, it, true) }
            P1DemoStores.bumpMetric(appContext, "record_amend_signed")
            log("医案更正", recordId, "服务端更正基于 v${origin.version}；原因：${reason.trim()}")
            return null
        }

        val nextVersion = origin.version + 1
        val signedAt = now()
        // The amendment is a new record, not an edit in place: a v1 record of encounter E1 yields
        // id REC-E1-v2 with version 2, and amendsRecordId points back to the v1 id.
        val amended = origin.copy(
            id = "REC-${origin.encounterId}-v$nextVersion",
            version = nextVersion,
            amendsRecordId = origin.id,
            amendReason = reason.trim(),
            status = RecordStatus.SIGNED,
            doctorName = session.name,
            signedAt = signedAt,
            chiefComplaint = draft.chiefComplaint,
            presentIllness = draft.presentIllness,
            fourExam = draft.fourExam,
            syndrome = draft.syndrome,
            treatment = draft.treatment,
            formula = draft.formula,
            advice = draft.advice,
            followUp = draft.followUp,
            syndromeAnalysis = draft.syndromeAnalysis,
            formulaAnalysis = draft.formulaAnalysis,
            nursing = draft.nursing,
            outcome = draft.outcome,
        )
        // The amended version is prepended and the original record stays. Follow-ups for the
        // encounter take the new syndrome and signing time.
        _state.update { current ->
            current.copy(
                records = listOf(amended) + current.records,
                followUps = current.followUps.map { followUp ->
                    if (followUp.encounterId == origin.encounterId) {
                        followUp.copy(syndrome = draft.syndrome, signedAt = signedAt)
                    } else followUp
                },
            )
        }
        P1DemoStores.bumpMetric(appContext, "record_amend_signed")
        log("医案更正", amended.id, "新建 v$nextVersion 更正 ${origin.id}；原因：${reason.trim()}")
        return null
    }

    /**
     * Looks at the task in the first follow-up for this encounter and asks for the opposite state.
     * In remote mode, undoing a done task is refused by setFollowUpTaskDone.
     */
    fun toggleTask(encounterId: String, taskId: String): String? {
        val currentDone = _state.value.followUps.firstOrNull { it.encounterId == encounterId }
            ?.tasks?.firstOrNull { it.id == taskId }?.done
            ?: return "随访任务不存在"
        return setFollowUpTaskDone(taskId, !currentDone)
    }

    fun saveDraft(encounterId: String, draft: RecordDraft) {
        // 同一就诊只保留最新一份草稿，随后持久化草稿
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // An unknown encounter returns quietly, and nothing is saved.
        val patient = _state.value.encounters.firstOrNull { it.id == encounterId }?.patient ?: return
        // The fixed id "REC-" plus the encounter id is shared with draftFromJson. signedAt holds
        // the save time, and the doctor name is "—" when there is no session.
        val rec = VisitRecord(
            id = "REC-$encounterId",
            encounterId = encounterId,
            patientId = patient.id,
            patientName = patient.name,
            chiefComplaint = draft.chiefComplaint,
            presentIllness = draft.presentIllness,
            fourExam = draft.fourExam,
            syndrome = draft.syndrome,
            treatment = draft.treatment,
            formula = draft.formula,
            advice = draft.advice,
            followUp = draft.followUp,
            syndromeAnalysis = draft.syndromeAnalysis,
            formulaAnalysis = draft.formulaAnalysis,
            nursing = draft.nursing,
            outcome = draft.outcome,
            doctorName = _state.value.session?.name ?: "—",
            signedAt = now,
            status = RecordStatus.DRAFT,
        )
        // Earlier drafts for this encounter are dropped; signed records stay.
        _state.update { s ->
            s.copy(records = listOf(rec) + s.records.filterNot { it.encounterId == encounterId && it.status == RecordStatus.DRAFT })
        }
        persistDrafts()
    }

    /**
     * Groups the server's tasks by encounter and builds one follow-up per encounter, sorted by
     * days remaining and then by patient name.
     */
    private fun mapRemoteFollowUps(
        remote: List<RemoteClinicalApi.RemoteFollowUpTask>,
        cases: List<Encounter>,
        records: List<VisitRecord>,
    ): List<FollowUp> {
        val caseById = cases.associateBy { it.id }
        val recordByEncounter = records.associateBy { it.encounterId }
        val today = LocalDate.now()
        return remote
            .groupBy { it.encounterId }
            .map { (encounterId, tasks) ->
                val case = caseById[encounterId]
                val record = recordByEncounter[encounterId]
                // Without a record, the first task's due date stands in for the signing time. A
                // due date without a time then fails parse(), and the span falls back to 7 days.
                val signedAt = record?.signedAt ?: tasks.first().dueDate
                val signed = parse(signedAt)
                val due = runCatching { LocalDate.parse(tasks.first().dueDate.take(10)) }.getOrNull()
                // Example: signed on day D and due on D+10, viewed on D+4, gives dueDays 10 and
                // remainDays 6. A due date on the signing day gives 0, which is raised to 1.
                val days = if (signed != null && due != null) {
                    ChronoUnit.DAYS.between(signed.toLocalDate(), due).toInt().coerceAtLeast(1)
                } else 7
                // remainDays goes negative once the due date has passed, so overdue follow-ups
                // sort first.
                val remainDays = if (due != null) ChronoUnit.DAYS.between(today, due).toInt() else 0
                // The patient and syndrome come from the encounter and record when they exist,
                // with the task's subject fields and "随访任务" as fallbacks. The outcome fields come
                // from the first task only.
                FollowUp(
                    encounterId = encounterId,
                    patientId = case?.patient?.id ?: tasks.first().subjectId,
                    patientName = case?.patient?.name ?: tasks.first().subjectName ?: "患者",
                    syndrome = record?.syndrome ?: case?.reason ?: "随访任务",
                    signedAt = signedAt,
                    dueDays = days,
                    remainDays = remainDays,
                    tasks = tasks.map { FollowUpTask(it.id, it.title, it.method, it.done, it.dueDate, it.doneAt, version = it.version) },
                    null,
                    outcomeScore = tasks.first().outcomeScore,
                    redFlag = tasks.first().redFlag,
                    adverseReaction = tasks.first().adverseReaction,
                    reportedAt = tasks.first().reportedAt,
                )
            }
            .sortedWith(compareBy({ it.remainDays }, { it.patientName }))
    }

    private fun buildFollowUps(records: List<VisitRecord>): List<FollowUp> {
        val now = LocalDateTime.now()
        return records.mapNotNull { rec ->
            if (rec.status != RecordStatus.SIGNED) return@mapNotNull null
            val signedAt = parse(rec.signedAt) ?: return@mapNotNull null
            // followUp 文本里通常含天数，取第一个数字；取不到则默认 7 日
            val days = Regex("""\d+""").find(rec.followUp)?.value?.toIntOrNull() ?: 7
            val remain = ChronoUnit.DAYS.between(now, signedAt.plusDays(days.toLong())).toInt()
            FollowUp(
                encounterId = rec.encounterId,
                patientId = rec.patientId,
                patientName = rec.patientName,
                syndrome = rec.syndrome,
                signedAt = rec.signedAt,
                dueDays = days,
                remainDays = remain,
                tasks = DemoData.taskTemplates.mapIndexed { i, (method, title) ->
                    FollowUpTask("SEED-${rec.id}-$i", title, method, done = i < 2)
                },
                null,
            )
        }
    }

    /**
     * Accepts only the exact "yyyy-MM-dd HH:mm" form. Anything else, including null, gives null.
     */
    private fun parse(s: String?): LocalDateTime? = runCatching {
        LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrNull()

    /**
     * A blank or null value becomes the current time. An ISO instant is shown in the device's time
     * zone, and other text is returned unchanged.
     */
    private fun remoteTime(raw: String?): String =
        raw?.takeIf { it.isNotBlank() }
            ?.let { s ->
                runCatching {
                    Instant.parse(s).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                }.getOrDefault(s)
            } ?: now()

    // Conversions from remote clinical API objects (encounters, visit records, prescriptions,
    // pharmacy orders) into the app's own models, plus the companion helpers for money and dates.
    /**
     * The HDEB domains come out in sorted key order (B, D, E, H), not in HDEB order. slot
     * keeps the last five characters of remoteTime. day becomes "today" only when its first ten
     * characters equal the device's local date. At most three questions are kept, and key issues,
     * risks and candidates always start empty.
     */
    private fun RemoteClinicalApi.RemoteEncounter.toEncounter(
        exam: RemoteClinicalApi.RemoteExam? = null
    ): Encounter = Encounter(
        id = this.id,
        patient = Patient(
            id = this.subjectId,
            name = this.subjectName ?: "患者",
            age = this.subjectAge,
            gender = this.subjectSex.ifBlank { "—" },
            tag = "远程复诊"
        ),
        status = EncounterStatusContract.toDoctorStatus(
            EncounterStatusContract.fromServer(this.status)
        ),
        reason = this.reason,
        chiefComplaint = this.chiefComplaint.ifBlank { this.reason },
        presentIllness = this.presentIllness.ifBlank { "患者未填写现病史" },
        pastHistory = this.pastHistory.ifBlank { "患者未填写既往史" },
        medication = this.medication.ifBlank { "患者未填写正在用药" },
        keyIssues = emptyList(),
        risks = emptyList(),
        candidates = emptyList(),
        missing = buildList {
            // Both notes are added when no exam exists. With an exam, each note appears only if
            // its part is empty or has nothing available.
            if (exam == null || exam.fourExam.isEmpty()) add("四诊资料待采集")
            if (exam == null || exam.hdeb.none { it.available }) add("HDEB 资料待补充")
        },
        slot = remoteTime(this.createdAt).takeLast(5),
        day = remoteTime(this.createdAt).take(10).let { if (it == LocalDate.now().toString()) "today" else it },
        documents = this.documents,
        diseaseId = this.diseaseId,
        patientQuestions = this.questions.take(3),
        symptomDiary = this.symptomDiary,
        version = this.version,
        fourExam = exam?.fourExam.orEmpty().map {
            // A qualityTone of "ok" or "warn" maps to its label, and any other tone becomes "缺失".
            FourExam(
                kind = it.kind,
                findings = it.findings,
                quality = when (it.qualityTone) {
                    "ok" -> "合格"
                    "warn" -> "需复核"
                    else -> "缺失"
                },
                qualityTone = it.qualityTone,
                source = it.source,
                capturedAt = remoteTime(it.capturedAt)
            )
        },
        hdeb = exam?.hdeb.orEmpty()
            .groupBy { it.domain }
            .toSortedMap()
            .map { (domain, rows) ->
                HdebDomain(
                    domain = domain,
                    label = when (domain) {
                        "H" -> "H 人文神识"
                        "D" -> "D 饮食摄入"
                        "E" -> "E 环境参数"
                        "B" -> "B 生理生化"
                        else -> domain
                    },
                    available = rows.count { it.available },
                    total = rows.size,
                    items = rows.map { HdebItem(it.label, it.value, it.available) }
                )
            }
    )

    /**
     * The patient id from the encounter index takes precedence over the row's subjectId. Every
     * converted record is SIGNED, because the server list holds signed versions only.
     */
    private fun RemoteClinicalApi.RemoteRecord.toVisitRecord(
        fallbackPatientId: String
    ): VisitRecord = VisitRecord(
        id = this.id,
        encounterId = this.encounterId,
        patientId = fallbackPatientId.ifBlank { this.subjectId.orEmpty() },
        patientName = this.subjectName ?: "患者",
        chiefComplaint = this.chiefComplaint,
        presentIllness = this.presentIllness,
        fourExam = this.fourExam,
        syndrome = this.syndrome,
        treatment = this.treatment,
        formula = this.formula,
        advice = this.advice,
        followUp = this.followUp,
        syndromeAnalysis = this.syndromeAnalysis,
        formulaAnalysis = this.formulaAnalysis,
        nursing = this.nursing,
        outcome = this.outcome,
        doctorName = this.doctorName,
        signedAt = remoteTime(this.signedAt),
        status = RecordStatus.SIGNED,
        version = this.version,
        amendsRecordId = this.amendsRecordId,
        amendReason = this.amendReason,
    )

    /**
     * The patient id is chosen the same way as in toVisitRecord. The review status goes through
     * RxStatusContract.
     */
    private fun RemoteClinicalApi.RemoteRx.toPrescription(
        fallbackPatientId: String
    ): Prescription = Prescription(
        id = this.id,
        patientId = fallbackPatientId.ifBlank { this.subjectId.orEmpty() },
        patientName = this.subjectName ?: "患者",
        encounterId = this.encounterId,
        doctorName = this.doctorName,
        signedAt = remoteTime(this.issuedAt),
        amountFen = this.amountFen,
        doses = this.doses,
        status = RxStatusContract.toDoctorStatus(
            RxStatusContract.fromServer(this.reviewStatus)
        ),
        items = this.items.map {
            RxLine(
                name = it.name,
                processing = it.processing,
                dose = it.dose,
                usage = it.usage
            )
        },
        reviewNote = this.reviewNote
    )

    /**
     * The fields are copied across, and only the update time is converted through remoteTime.
     */
    private fun toPharmacyOrder(order: RemoteClinicalApi.RemoteRxOrder): PharmacyOrder = PharmacyOrder(
        id = order.id,
        prescriptionId = order.prescriptionId,
        address = order.addressText,
        status = order.status,
        note = order.note,
        updatedAt = remoteTime(order.updatedAt)
    )

    companion object {
        // Converts fen to yuan with two decimals, for example 1250 → "¥12.50". The format uses the
        // default locale.
        fun yuan(fen: Int): String = "¥%.2f".format(fen / 100.0)

        fun todayLabel(): String {
            val now = LocalDateTime.now()
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and % 7 turns Sunday into
            // index 0, which is "日".
            val w = listOf("日", "一", "二", "三", "四", "五", "六")[now.dayOfWeek.value % 7]
            return "%d-%02d-%02d 周%s".format(now.year, now.monthValue, now.dayOfMonth, w)
        }
    }
}
