package com.vellatra.doctor.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository(context: Context) {
    private val prefs: SharedPreferences
    private val remoteMode: Boolean
    private val remoteApi: RemoteClinicalApi

    private val _state = MutableStateFlow(DoctorState())
    val state: StateFlow<DoctorState> = _state

    /** 保存就诊的四诊与 HDEB 结果。 */
    fun saveExam(encounterId: String, fourExam: List<FourExam>, hdeb: List<HdebDomain>): String? {
        // Local mode updates memory only; an unknown encounterId changes nothing.
        if (!remoteMode) {
            _state.update { s ->
                s.copy(encounters = s.encounters.map {
                    if (it.id == encounterId) it.copy(fourExams = fourExam, hdeb = hdeb) else it
                })
            }
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.saveExam(token, encounterId, fourExam, hdeb)
            // Returns whatever refresh() returns; only a thrown exception becomes the save-failure
            // message.
            refresh()
        }.getOrElse { "四诊保存失败：${it.message ?: "网络异常"}" }
    }

    /** 下载附件字节；附件须已在共享资料中加载。 */
    fun downloadAttachment(attachmentId: String): Result<DownloadedAttachment> {
        if (!remoteMode) return Result.failure(IllegalStateException("本机模式未接入附件"))
        val token = remoteToken() ?: return Result.failure(IllegalStateException("请先登录"))
        // Looks only in the shared patient currently held in state, so attachments of a patient
        // not loaded yet are not found.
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
        // The loading flag is cleared on both success and failure.
        _state.update { it.copy(sharedPatientLoading = true, sharedPatientError = null) }
        return runCatching {
            remoteApi.sharedPatient(token, subjectId)
        }.onSuccess { patient ->
            _state.update {
                it.copy(sharedPatientLoading = false, sharedPatientError = null, sharedPatient = patient)
            }
        }.exceptionOrNull()?.let { error ->
            val message = "共享资料加载失败：${error.message ?: "网络异常"}"
            _state.update {
                // On failure the previously loaded shared patient is kept.
                it.copy(sharedPatientLoading = false, sharedPatientError = message)
            }
            return message
        }
    }

    /** 按 me 接口返回同步本地身份与角色。 */
    private fun syncIdentity(token: String) {
        runCatching { remoteApi.me(token) }.onSuccess { me ->
            if (me.name.isBlank()) return
            val role = roleOf(me.role)
            prefs.edit().putString("name", me.name).putString("org", me.org)
                .putString("role", role.name).apply()
            _state.update {
                it.copy(session = it.session?.copy(doctorName = me.name, org = me.org, role = role))
            }
        }
    }

    /** 同步药师工作台：待审、待核价与处方订单。 */
    private fun refreshPharmacy(token: String): String? = runCatching {
        // All three queues are fetched before any state change, so one failure leaves the old
        // lists and only sets lastRefreshError.
        val review = remoteApi.reviewQueue(token)
        val pricing = remoteApi.pricingQueue(token)
        val orders = remoteApi.rxOrders(token)
        _state.update { s ->
            s.copy(
                reviewQueue = review.map { toPrescription(it, "") },
                pricingOrders = pricing.map { toPrescription(it, "") },
                pharmacyOrders = orders.map { toPharmacyOrder(it) },
                lastRefreshError = null,
            )
        }
    }.exceptionOrNull()?.let { e ->
        val message = "同步失败：${e.message ?: "网络异常"}"
        _state.update { it.copy(lastRefreshError = message) }
        message
    }

    /** 远程方剂库；未登录或失败时返回空。 */
    fun tcmFormulas(): List<RemoteClinicalApi.RemoteFormulaSource> {
        val token = remoteToken() ?: return emptyList()
        // A failure looks the same as an empty library.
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
        val session = _state.value.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可审方"
        if (decision != "approved" && note.isBlank()) return "退回或拒绝必须填写原因"
        // Only checked after the note rule, so an approval always needs a positive amount, while a
        // return or rejection keeps whatever amount was passed.
        if (decision == "approved" && amountFen <= 0) return "审方通过前须先核价（填写大于 0 的金额）"
        // This runs after the note check, so an unknown decision with a blank note gets the
        // missing-reason message instead.
        if (decision != "returned" && decision != "rejected" && decision != "approved") return "未知审方结论"
        val status = RxStatusContract.toDoctorStatus(RxStatusContract.fromServer(decision))
        if (!remoteMode) {
            _state.update { s ->
                s.copy(
                    prescriptions = s.prescriptions.map {
                        if (it.id == rxId) {
                            // Only the matching prescription changes; a blank note keeps the
                            // earlier note, and the amount changes only on approval.
                            it.copy(
                                reviewStatus = status,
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
            remoteApi.review(token, rxId, decision, note, amountFen)
            // Logged only after the remote review call returns without throwing.
            log("处方审方", rxId, "药师判定：$decision · 核价 ${yuan(amountFen)}" + if (note.isNotBlank()) "（$note）" else "")
            // Returns the refresh result: null on success, or a sync error message even though the
            // review itself was already accepted.
            refreshPharmacy(token)
        }.getOrElse { "审方失败：${it.message ?: "网络异常"}" }
    }
}
