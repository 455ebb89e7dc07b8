package com.vellatra.doctor.data

import android.content.SharedPreferences
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository(
    private val prefs: SharedPreferences,
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi,
) {
    private val _state = MutableStateFlow(DoctorState())
    val state: StateFlow<DoctorState> = _state

fun addConsultOpinion(
        id: String,
        text: String,
    ): String? {
        // Returns null on success, otherwise a message for the user. Blank text is rejected before
        // the session is checked.
        if (text.isBlank()) return "请填写会诊意见"
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得出具会诊意见"
        // patientName for the log is read from this snapshot, before the update.
        val consult = _state.value.consults.firstOrNull { it.id == id } ?: return "会诊不存在"
        val opinion = ConsultOpinion(session.name, session.org, now(), text.trim())
        _state.update { s ->
            s.copy(
                consults =
                    s.consults.map {
                        // Any existing status becomes OPINION, and each call appends one more
                        // signed opinion.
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
        // Required purposes never get a de-identified copy; only optional, consented purposes do.
        if (purpose.required) return "该用途不需要生成脱敏副本"
        val consent = _state.value.consentsFor(encounterId).firstOrNull { it.purpose == purpose }
        // A missing consent record counts the same as a refused one, so a copy is made only when a
        // matching consent is explicitly granted.
        if (consent?.granted != true) return "未获「${purpose.label}」授权，已拒绝生成副本并留痕"
        val encounter =
            _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        // The id comes from the wall clock in milliseconds, so two calls in the same millisecond
        // get the same id.
        val seed = System.currentTimeMillis()
        val view =
            PrivacyView(
                id = "PV-$seed",
                encounterKey = encounter.patient.name,
                encounterId = encounterId,
                purpose = purpose.label,
                retained =
                    when (purpose) {
                        ConsentPurpose.RESEARCH -> "睡眠与代谢关联字段；去标识，不含原件"
                        ConsentPurpose.TRAINING -> "脱敏文本；不进供应商通用模型"
                        ConsentPurpose.TEACHING -> "主诉、四诊结论与辨证思路；去除姓名/手机/住址/就诊号"
                        else -> "按用途最小化"
                    },
                generatedAt = now(),
                expiresAt =
                    LocalDateTime
                        .now()
                        .plusDays(30)
                        .toLocalDate()
                        .toString(),
                active = true,
                guard = "副本生成即留痕；撤回后不再产生新副本",
            )
        // New copies go at the head of the list, so the newest comes first.
        _state.update { it.copy(privacyViews = listOf(view) + it.privacyViews) }
        log("生成脱敏副本", encounterId, "${purpose.label} · ${view.id}")
        return null
    }

fun revokePrivacyView(id: String) {
        // An unknown id returns silently, with no state change and no log entry.
        val view = _state.value.privacyViews.firstOrNull { it.id == id } ?: return
        // The entry is kept and only marked inactive, so the record of its creation survives.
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
        // A missing session and a non-master role are rejected with the same message.
        if (me == null || !me.role.canActAsMaster) return "仅大师本人可授权或撤销私人经验"
        val item = s.knowledge.getOrNull(index) ?: return "条目不存在"
        _state.update { st ->
            st.copy(
                knowledge =
                    st.knowledge.mapIndexed { i, k ->
                        if (i == index) {
                            // Holds the grant before the toggle. The scope label is rewritten only
                            // for restricted entries; others keep their scope.
                            val gone = k.granted
                            k.copy(
                                granted = !gone,
                                scope =
                                    if (k.restricted) {
                                        if (gone) "私人经验 · 未授权" else "私人经验 · 已授权教学"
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
        // item was read before the update, so item.granted is the value before the toggle: true
        // means this call revoked the grant.
        log("知识授权", item.title, if (item.granted) "撤销授权" else "授权范围扩大")
        return null
    }

    fun updateSettings(settings: DoctorSettings) {
        // State changes first; apply() persists asynchronously. These keys must match those read
        // in restoreSettings.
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
            .apply()
        log("设置变更", "本机", "字号 ${settings.fontScale} · 播报 ${settings.voiceGuide} · 离线 ${settings.offlineMode}")
    }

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
        )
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
            // error() throws IllegalStateException, so callers must catch it instead of checking a
            // return value.
            val token = remoteToken() ?: error("请先登录")
            val r =
                runCatching {
                    remoteApi.registerPatient(token, name.trim(), gender, age, chief.trim(), historyTags)
                }
            // A failure without a message is reported as a network error.
            val remote = r.getOrElse { th -> error("登记失败：${th.message ?: "网络异常"}") }
            val enc = remote.toEncounter()
            _state.update { st -> st.copy(encounters = listOf(enc) + st.encounters) }
            log("患者登记", enc.id, "${enc.patient.name} · ${enc.reason}")
            return enc.id
        }
        val base = System.currentTimeMillis()
        // The patient id and the encounter id share this timestamp, e.g. ENC-LOCAL-<ms> and
        // p-local-<ms>.
        val encId = "ENC-LOCAL-$base"
        val newPatient =
            Patient(
                id = "p-local-$base",
                name = name.trim(),
                age = age.coerceIn(0, 120),
                gender = gender,
                stage = "初诊",
            )
        // Every exam and HDEB item starts as not collected. Only the chief complaint is recorded,
        // under 问诊.
        val enc =
            Encounter(
                id = encId,
                patient = newPatient,
                status = EncounterStatus.WAITING,
                reason = chief.trim(),
                currentStep = chief.trim(),
                hpi = "现场登记，详细病史待问诊补充。",
                ph = if (historyTags.isEmpty()) "未填写" else historyTags.joinToString("、"),
                tcm = "待药师核对。",
                analysis = listOf(chief.trim()),
                askIssues = emptyList(),
                auscultate = emptyList(),
                resources = listOf("四诊采集", "HDEB 证据", "用药清单核对"),
                examAssist =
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
                time = now().takeLast(5),
                date = LocalDate.now().toString(),
            )
        _state.update { it.copy(encounters = listOf(enc) + it.encounters) }
        // The log shows age as entered, not the value clamped to 0–120.
        log("患者登记", encId, "姓名 ${name.trim()} · $gender · $age 岁 · 主诉 ${chief.trim()} · 教学授权 $teachingGranted")
        return encId
    }
}
