package com.vellatra.doctor.data

import android.content.Context
import android.content.SharedPreferences
import com.vellatra.doctor.core.security.SecurePrefs
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class DoctorRepository(context: Context) {
    private val prefs: SharedPreferences = SecurePrefs.open(context.applicationContext, "doctor_session")
    private val appContext: Context = context.applicationContext
    private val remoteMode: Boolean = true
    private val remoteApi = RemoteClinicalApi()
    /** 上次缓存的运营数据快照，用于初始化状态。 */
    private val cachedOps: OpsBundle? = OpsSnapshotCache.load(prefs, remoteApi)

    /** 本地草稿持久化键：只存 DRAFT 记录。 */
    private val draftKey = "doctor_draft_records"
    /** 同意留痕持久化键。 */
    private val consentKey = "doctor_consents"
    private val liveKeyPrefix = "doctor_live_session_"
    private val _state: MutableStateFlow<DoctorState> = MutableStateFlow(
        DoctorState(
            session = restoreSession(),
            records = restoreDrafts(),
            knowledge = DemoData.knowledge + DemoData.knowledgeExtra,
            consents = restoreConsents(),
            settings = restoreSettings(),
            opsProfiles = cachedOps?.profiles ?: emptyList(),
            opsOverview = cachedOps?.overview,
            opsCachedAt = cachedOps?.cachedAt,
            careNetwork = cachedOps?.network ?: emptyList(),
            selection = cachedOps?.selection ?: emptyList(),
            opsPackages = cachedOps?.packages ?: emptyList(),
            aiDevices = cachedOps?.devices ?: emptyList(),
            deviceQuality = cachedOps?.deviceQuality ?: emptyList(),
            rwdInsights = cachedOps?.rwdInsights ?: emptyList(),
            rwdPatterns = cachedOps?.rwdPatterns ?: emptyList(),
        )
    )
    val state: StateFlow<DoctorState> = _state.asStateFlow()

    /** 到诊状态允许的流转：当前状态 → 可转入的状态。 */
    private val arrivalTransitions: Map<ArrivalStatus, Set<ArrivalStatus>> = mapOf(
        ArrivalStatus.CONFIRMED to setOf(
            ArrivalStatus.CHECKED_IN, ArrivalStatus.NO_SHOW, ArrivalStatus.CANCELLED, ArrivalStatus.REFERRED,
        ),
        ArrivalStatus.CHECKED_IN to setOf(ArrivalStatus.LATE, ArrivalStatus.CANCELLED, ArrivalStatus.REFERRED),
        ArrivalStatus.LATE to setOf(ArrivalStatus.CHECKED_IN, ArrivalStatus.NO_SHOW),
        ArrivalStatus.NO_SHOW to setOf(ArrivalStatus.CHECKED_IN),
        ArrivalStatus.CANCELLED to setOf(ArrivalStatus.CONFIRMED),
        ArrivalStatus.REFERRED to emptySet(),
    )

    private fun remoteToken(): String? =
        prefs.getString("remote_token", null)?.takeIf { it.isNotBlank() }

    /** 时间戳：yyyy-MM-dd HH:mm。 */
    private fun now(): String =
        LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

    /** VisitRecord ↔ compact JSON（草稿本地持久化序列化）。 */
    private fun draftToJson(r: VisitRecord): JSONObject = JSONObject().apply {
        put("id", r.id); put("encounterId", r.encounterId)
        put("patientId", r.patientId); put("patientName", r.patientName)
        put("chiefComplaint", r.chiefComplaint); put("presentIllness", r.presentIllness)
        put("fourExam", r.fourExam); put("syndrome", r.syndrome)
        put("treatment", r.treatment); put("formula", r.formula)
        put("advice", r.advice); put("followUp", r.followUp)
        put("syndromeAnalysis", r.syndromeAnalysis); put("formulaAnalysis", r.formulaAnalysis)
        put("nursing", r.nursing); put("outcome", r.outcome)
        put("doctorName", r.doctorName); put("signedAt", r.signedAt)
        put("version", r.version)
    }

    private fun draftFromJson(o: JSONObject?): VisitRecord? {
        if (o == null) return null
        val encounterId = o.optString("encounterId")
        if (encounterId.isBlank()) return null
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
        val raw = prefs.getString(draftKey, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            val out = mutableListOf<VisitRecord>()
            for (i in 0 until arr.length()) draftFromJson(arr.optJSONObject(i))?.let { out += it }
            out
        }.getOrElse { emptyList() }
    }

    /** 把当前 DRAFT 记录落盘（仅 DRAFT）。 */
    private fun persistDrafts() {
        val arr = JSONArray()
        _state.value.records.filter { it.status == RecordStatus.DRAFT }.forEach { arr.put(draftToJson(it)) }
        prefs.edit().putString(draftKey, arr.toString()).apply()
    }

    /** 持久化同意表（患者→授权项列表）。 */
    private fun persistConsents() {
        val obj = JSONObject()
        _state.value.consents.forEach { (patientId, list) ->
            val arr = JSONArray()
            list.forEach { c ->
                arr.put(JSONObject().apply {
                    put("purpose", c.purpose.name); put("granted", c.granted)
                    c.at?.let { put("at", it) }
                })
            }
            obj.put(patientId, arr)
        }
        prefs.edit().putString(consentKey, obj.toString()).apply()
    }

    /** 恢复同意表；无法识别 purpose 的同意项丢弃。 */
    private fun restoreConsents(): Map<String, List<ConsentItem>> {
        val raw = prefs.getString(consentKey, null) ?: return emptyMap()
        return runCatching {
            val obj = JSONObject(raw)
            buildMap {
                for (pid in obj.keys()) {
                    val arr = obj.optJSONArray(pid) ?: continue
                    put(pid, (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val p = ConsentPurpose.values().find { it.name == o.optString("purpose") }
                            ?: return@mapNotNull null
                        ConsentItem(p, o.optBoolean("granted"), o.optString("at").takeIf { it.isNotBlank() && it != "null" })
                    })
                }
            }
        }.getOrElse { emptyMap() }
    }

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

    fun clearLiveSession(encounterId: String) {
        prefs.edit().remove(liveKeyPrefix + encounterId).apply()
    }

    fun recordAudit(action: String, target: String, detail: String, risk: Boolean = false) =
        log(action, target, detail, risk)

    private fun log(action: String, target: String, detail: String, risk: Boolean = false) {
        val actor = _state.value.session?.let { "${it.name}（${it.role.label}）" } ?: "未登录"
        val e = AuditEvent(
            id = "AUD-${System.currentTimeMillis()}", at = now(),
            actor = actor, action = action, targetId = target, detail = detail, risk = risk,
        )
        _state.update { it.copy(audits = listOf(e) + it.audits) }
    }

    /** 从持久化恢复会话；role 未知值回落为 MASTER。 */
    private fun restoreSession(): DoctorSession? {
        if (!prefs.getBoolean("verified", false)) return null
        val role = runCatching { DoctorRole.valueOf(prefs.getString("role", "MASTER")!!) }
            .getOrDefault(DoctorRole.MASTER)
        return DoctorSession(
            name = prefs.getString("name", "") ?: "",
            phone = prefs.getString("phone", "") ?: "",
            org = prefs.getString("org", "") ?: "",
            role = role,
            certNo = prefs.getString("certNo", "") ?: "",
            verified = true,
        )
    }

    private fun roleOf(raw: String) = when (raw) {
        "apprentice" -> DoctorRole.APPRENTICE
        "pharmacist" -> DoctorRole.PHARMACIST
        "admin" -> DoctorRole.ADMIN
        else -> DoctorRole.MASTER
    }
}
