package com.vellatra.doctor.data

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository {
    private val prefs: SharedPreferences
    private val remoteMode: Boolean
    private val remoteApi: RemoteClinicalApi
    private val _state: MutableStateFlow<DoctorState>
    val state: StateFlow<DoctorState>
    /**
     * 加载一份患者的五环投影。按 subjectId 分别记录加载中 / 错误 / 结果。
     * 返回 null=成功（已写入 instrumentProjections）或未登录；否则为中文错误原因。
     */
    suspend fun loadInstrument(subjectId: String): String? {
        // The blank check runs before the login check, so a blank id gets a reason even when
        // logged out.
        if (subjectId.isBlank()) return "缺少患者主键"
        // A missing token returns null, the same value as success, and leaves state untouched, so
        // callers cannot tell "not logged in" from "loaded".
        val token = remoteToken() ?: return null
        // Mark this subject as loading and drop any earlier error before the call, so a retry does
        // not keep showing the old error.
        _state.update { it.copy(instrumentLoading = it.instrumentLoading + subjectId, instrumentErrors = it.instrumentErrors - subjectId) }
        val result = runCatching { remoteApi.instrument(token, subjectId) }
        return result.fold(
            onSuccess = { projection ->
                _state.update {
                    // Success clears both loading and error for this subject, leaving only the
                    // projection.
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
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        val result = runCatching { remoteApi.reviewHypothesis(token, subjectId, hypothesisId, status, note) }
        val error = result.exceptionOrNull()?.let { "假设复核失败：${it.message ?: "网络异常"}" }
        // Reload only after a successful review. Its result is discarded, so this returns null
        // even when the reload fails; that failure shows up only in instrumentErrors.
        if (error == null) loadInstrument(subjectId)
        return error
    }

    /**
     * 就诊级转诊申请，附带就诊记录的版本号。
     * 返回 null=成功，否则为中文错误原因。
     */
    fun createReferral(subjectId: String, encounterId: String, fromTier: String, toTier: String, reason: String, note: String = ""): String? {
        if (reason.isBlank()) return "请填写转诊原因"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        // The version comes from the cached encounters, so it is only as fresh as the last
        // refresh. If the encounter is not cached, no request is sent.
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在，无法转诊"
        val result = runCatching { remoteApi.createReferral(token, subjectId, encounterId, encounter.version, fromTier, toTier, reason, note) }
        result.exceptionOrNull()?.let { return "转诊提交失败：${it.message ?: "网络异常"}" }
        return null
    }

    /** 经营侧：按 subjectId 拉取转诊单列表。返回 emptyList=拉取失败/未登录/本机模式。 */
    fun loadReferrals(subjectId: String): List<OpsReferral> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        // Any thrown error becomes an empty list, which looks the same as having no referrals.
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
        if (!remoteMode) return "本机模式未连接诊疗服务，机构未切换"
        val token = remoteToken() ?: return "请先登录"
        // The org is saved to prefs and the session before refresh(). If refresh() throws, a
        // failure reason is returned even though the switch has already been stored locally. A
        // null session stays null.
        return runCatching {
            val newOrg = remoteApi.switchOrg(token, orgId)
            prefs.edit().putString("org", newOrg).apply()
            _state.update { it.copy(session = it.session?.copy(org = newOrg)) }
            refresh()
        }.fold(onSuccess = { null }, onFailure = { "切换失败：${it.message ?: "网络异常"}" })
    }

    /**
     * 发起就诊级补采请求。返回 null=成功，否则为中文错误原因。
     */
    fun requestSupplement(encounterId: String, items: List<String>, note: String = ""): String? {
        // Checked before the mode and login checks, so an empty selection is always reported
        // first.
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
        return loadCareThreadsResult(subjectId).getOrDefault(emptyList())
    }

    /**
     * 同 loadCareThreads，但保留失败原因：本机模式为空列表，未登录或拉取失败为 failure。
     */
    fun loadCareThreadsResult(subjectId: String = ""): Result<List<RemoteClinicalApi.RemoteCareThread>> {
        // Local mode counts as success with an empty list, while a missing login is a failure.
        // loadCareThreads folds both into an empty list.
        if (!remoteMode) return Result.success(emptyList())
        val token = remoteToken() ?: return Result.failure(IllegalStateException("请先登录"))
        return runCatching { remoteApi.careThreads(token, subjectId) }
    }
}
