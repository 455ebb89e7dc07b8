package com.vellatra.doctor.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/*
 * This file shows part 6 of 12 of the DoctorRepository class. This part holds the
 * pharmacy pricing, order and tea-job actions, and the consent and capture updates.
 * Members the code uses that are declared in other parts:
 *   private fun remoteToken(): String?
 *   private fun now(): String
 *   private fun persistConsents()
 *   private fun log(s: String, s1: String, s2: String, z: Boolean = false)
 *   private fun refreshPharmacy(token: String): String?
 *   companion object
 */
class DoctorRepository(
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi,
    initial: DoctorState,
) {
    private val _state = MutableStateFlow(initial)
    val state: StateFlow<DoctorState> = _state.asStateFlow()

    // 补核价：本机模式直接改处方金额并移出核价队列；远程模式提交审核后刷新药房数据。
    fun pricePrescription(rxId: String, amountFen: Int): String? {
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可核价"
        // Amounts are whole fen; zero or negative is rejected before any mode check.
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
            // Removing the prescription from pricingQueue keeps it from being priced twice in
            // local mode.
            log("处方核价", rxId, "补核价 ${Companion.yuan(amountFen)}")
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        // The result is refreshPharmacy's return value, so a failed refresh reports an error even
        // after the review succeeded.
        return runCatching {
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
        // Only cancellation requires a note; other statuses accept a blank one.
        if (status == "cancelled" && note.isBlank()) return "取消订单必须填写原因"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.advanceOrder(token, orderId, status, note)
            // The note is appended to the log only when not blank.
            log("购药履约", orderId, "订单状态 → $status" + if (note.isBlank()) "" else "（$note）")
            refreshPharmacy(token)
        }.getOrElse { "订单更新失败：${it.message ?: "网络异常"}" }
    }

    // 只读拉取凉茶药事工单，不改 _state；失败时返回空列表。
    fun teaJobs(): List<RemoteClinicalApi.RemoteTeaJob> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        // Any failure yields an empty list, the same as having no jobs.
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
            val t = remoteApi.advanceTeaJob(token, jobId)
            log("凉茶药事", jobId, "工单状态 → ${t.statusLabel}")
            // The cast makes the lambda return String?, so getOrElse can return the error text and
            // null means success.
            null as String?
        }.getOrElse { "工单更新失败：${it.message ?: "网络异常"}" }
    }

    // 退回凉茶药事工单（仅远程模式、仅药师）；退回依据去除首尾空白后至少 5 字。
    fun rejectTeaJob(jobId: String, reason: String): String? {
        if (!remoteMode) return "本机模式不支持药事工单"
        val s = _state.value
        val session = s.session ?: return "请先登录"
        if (session.role != DoctorRole.PHARMACIST) return "仅药师可处理凉茶药事工单"
        // Length is counted after trimming, so surrounding spaces do not count toward the five
        // characters.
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
        // Required purposes are rejected before any lookup, so they can never be toggled in either
        // mode.
        if (purpose.required) return "诊疗必需授权不可撤回；如需终止，请结束本次就诊并转实体"
        val current = _state.value
        val encounter = current.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        val consents = current.consentsFor(encounterId)
        // consentsFor must hold an entry for every purpose, or first throws
        // NoSuchElementException.
        val consent = consents.first { it.purpose == purpose }
        val nextGranted = !consent.granted
        // The backend is written first; on failure the method returns early and local consents and
        // captures stay unchanged.
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            runCatching {
                remoteApi.saveConsent(token, encounter.patient.id, purpose.name.lowercase(), nextGranted)
            }.onFailure { return "授权变更失败：${it.message ?: "网络异常"}" }
        }
        val nextConsents = consents.map {
            if (it.purpose == purpose) it.copy(granted = nextGranted, updatedAt = now()) else it
        }
        _state.update { cur ->
            cur.copy(consents = cur.consents + (encounterId to nextConsents))
        }
        // Runs after the state update so the persisted consents include this change.
        persistConsents()
        if (!nextGranted) {
            // These codes match the consent checks in setCaptureStatus: A04 audio, A02/A03 image,
            // A05 pulse.
            val affected = when (purpose) {
                ConsentPurpose.AUDIO -> setOf("A04")
                ConsentPurpose.IMAGE -> setOf("A02", "A03")
                ConsentPurpose.PULSE -> setOf("A05")
                else -> emptySet()
            }
            if (affected.isNotEmpty()) {
                val session = _state.value.captureFor(encounterId)
                if (session != null) {
                    _state.update { cur ->
                        cur.copy(captures = cur.captures + (encounterId to session.copy(tasks = session.tasks.map {
                            // Only DONE tasks become RETAKE; pending or retake tasks keep their
                            // status.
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
        val session = _state.value.captureFor(encounterId) ?: return "采集会话不存在"
        val task = session.tasks.firstOrNull { it.id == taskId } ?: return "采集任务不存在"
        val consents = _state.value.consentsFor(encounterId)
        // Consent is checked only when marking DONE; other statuses are set without it.
        if (status == CaptureStatus.DONE) {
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

}
