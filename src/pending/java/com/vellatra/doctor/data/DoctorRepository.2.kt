package com.vellatra.doctor.data

import android.content.Context
import android.content.SharedPreferences
import com.vellatra.doctor.core.security.SessionGuard
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.io.File

class DoctorRepository(context: Context) {
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        "vellatra_settings", Context.MODE_PRIVATE
    )
    private val remoteApi = RemoteClinicalApi()
    private val _state = MutableStateFlow(DoctorState())
    val state: StateFlow<DoctorState> = _state

    fun login(name: String, phone: String, certNo: String, org: String, role: DoctorRole, code: String): String? {
        if (name.isBlank()) return "请输入姓名"
        if (!phone.matches(Regex("^1\\d{10}$"))) return "请输入 11 位手机号"
        if (code.isBlank()) return "请输入账号密码"
        // Catching Throwable turns any failure into a user message instead of a crash.
        val result = try {
            Result.success(remoteApi.login(phone, code))
        } catch (error: Throwable) {
            Result.failure(error)
        }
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
                    // Lists are emptied so another account's data is not shown, but local drafts
                    // are restored. refresh's result is ignored, so login still succeeds if the
                    // sync fails.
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

    fun logout() {
        // Clears every stored key, including the token, so a later refresh reports a missing
        // credential. Only settings survive in memory.
        prefs.edit().clear().apply()
        SessionGuard.clear(appContext)
        // A failed delete must not stop logout.
        runCatching { File(appContext.cacheDir, "shared").deleteRecursively() }
        _state.update {
            DoctorState(settings = it.settings)
        }
    }

    fun unlock(password: String): String? {
        val session = _state.value.session ?: return "会话已失效，请重新登录"
        if (password.isBlank()) return "请输入账号密码"
        val result = try {
            Result.success(remoteApi.login(session.phone, password))
        } catch (error: Throwable) {
            Result.failure(error)
        }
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
     * Runs block at most twice. A second failure propagates to the runCatching in refresh, which
     * aborts the whole sync and sets only the error message. Only Exception is caught here, so
     * Errors are not retried.
     */
    private fun <T> retryOnce(block: () -> T): T =
        try { block() } catch (_: Exception) { block() }

    fun refresh(): String? {
        val token = remoteToken() ?: run {
            _state.update { it.copy(error = "登录凭证缺失，请重新登录") }
            return "登录凭证缺失，请重新登录"
        }
        syncIdentity(token)
        // Pharmacists take a separate path, and none of the steps below run for them.
        if (_state.value.session?.role == DoctorRole.PHARMACIST) return refreshPharmacy(token)
        val result = runCatching {
            // Keep the previous compliance flags when the server call fails.
            val complianceResult = runCatching { remoteApi.compliance(token) }
            val previousCompliance = _state.value.compliance
            val compliance = complianceResult.getOrElse { previousCompliance }
            val encounters = retryOnce { remoteApi.encounters(token) }
            val records = retryOnce { remoteApi.records(token) }
            val prescriptions = retryOnce { remoteApi.prescriptions(token) }
            val followUps = retryOnce { remoteApi.followUps(token) }
            // Exams are optional: a failed call yields an empty map rather than a sync error. If
            // one encounter has several exams, the last one wins.
            val exams = runCatching { remoteApi.exams(token) }.getOrDefault(emptyList()).associateBy { it.encounterId }
            val trendRows = runCatching { remoteApi.trends(token) }.getOrDefault(emptyList())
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
            val patientIndex = appEncounters.associate { it.id to it.patient.id }
            // Records whose encounter is not in the fetched list get an empty patient id.
            val appRecords = records.map { it.toVisitRecord(patientIndex[it.encounterId].orEmpty()) }
            // Local drafts are kept only for encounters the server has no record for yet.
            val appDrafts = restoreDrafts().filterNot { draft -> appRecords.any { it.encounterId == draft.encounterId } }
            _state.update {
                it.copy(
                    compliance = compliance, encounters = appEncounters,
                    records = (appDrafts + appRecords).distinctBy { record -> record.encounterId },
                    prescriptions = prescriptions.map { rx -> rx.toPrescription(patientIndex[rx.encounterId].orEmpty()) },
                    followUps = mapRemoteFollowUps(followUps, appEncounters, appRecords),
                    trendByPatientId = trendMap,
                    error = null,
                )
            }
            // Runs only after every list above was fetched. Its own failure is swallowed and does
            // not fail the sync.
            loadOps(token)
        }.exceptionOrNull()?.let { error ->
            val message = "同步失败：${error.message ?: "网络异常"}"
            _state.update { it.copy(error = message) }
            message
        }
        return result
    }

    private fun loadOps(token: String) {
        // On any failure the ops fields keep their previous values. The raw snapshot is cached
        // before state changes.
        val state = runCatching { remoteApi.opsSnapshot(token) }.getOrNull() ?: return
        OpsSnapshotCache.save(prefs, state.raw)
        val bundle = state.bundle
        _state.update {
            it.copy(
                profiles          = bundle.profiles,
                opsOverview       = bundle.overview,
                opsSnapshotAt     = bundle.cachedAt,
                networks          = bundle.network,
                pilotPlans        = bundle.selection,
                rwdPackages       = bundle.packages,
                devices           = bundle.devices,
                deviceQuality     = bundle.deviceQuality,
                rwdInsights       = bundle.rwdInsights,
                rwdPatterns       = bundle.rwdPatterns,
            )
        }
    }
}
