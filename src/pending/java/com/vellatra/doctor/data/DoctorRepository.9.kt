package com.vellatra.doctor.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// This file shows part 9 of 12 of the DoctorRepository class. It holds the
// methods that start a consultation, mark an arrival status change and register
// a walk-in patient, and it uses the members listed below from other parts.
// The properties are initialized in the part that holds the constructor.
//
// Members used here that are declared in other parts:
//   private fun remoteToken(): String?
//   private fun log(action: String, objectId: String?, detail: String, safety: Boolean = false)
//   private fun toEncounter(remote: RemoteClinicalApi.RemoteEncounter, remoteExam: RemoteClinicalApi.RemoteExam? = null): Encounter
class DoctorRepository {
    private val remoteMode: Boolean

    private val remoteApi: RemoteClinicalApi

    private val _state: MutableStateFlow<DoctorState>
    val state: StateFlow<DoctorState>

    private val arrivalTransitions: Map<ArrivalStatus, Set<ArrivalStatus>>

    /**
     * Returns null on success, otherwise a message for the user. Only roles that can act as master
     * may start; completed or unknown-status encounters are rejected before any remote call.
     */
    fun startEncounter(encounterId: String): String? {
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得进入静默侍诊"
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        if (encounter.status == EncounterStatus.COMPLETED) return "本次就诊已完成"
        if (encounter.status == EncounterStatus.UNKNOWN) return "本次就诊状态待核对，请刷新后重试"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            // Sends the locally known version so the server can check it against its own. A
            // failure returns before local state changes, so the local copy is only updated after
            // the server accepts.
            val result = runCatching { remoteApi.accept(token, encounterId, encounter.version) }
            result.exceptionOrNull()?.let { return "接诊失败：${it.message ?: "网络异常"}" }
        }
        // Starting a consult also marks the patient checked in and bumps the local version by one,
        // keeping it in step with the server after acceptance.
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
        val session = _state.value.session ?: return "请先登录"
        if (session.role == DoctorRole.PHARMACIST) return "药师不可修改到诊状态"
        val encounter = _state.value.encounters.firstOrNull { it.id == encounterId }
            ?: return "就诊记录不存在"
        // 已完成或已转诊的就诊不允许再改到诊状态
        if (encounter.status == EncounterStatus.COMPLETED || encounter.status == EncounterStatus.REFERRED) return "本次就诊已结束，不能修改到诊状态"
        if (encounter.status == EncounterStatus.UNKNOWN) return "本次就诊状态待核对，请刷新后再修改到诊状态"
        // An arrival status with no entry in the table yields an empty set, so every change from
        // it is rejected.
        val allowed = arrivalTransitions[encounter.arrival].orEmpty()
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
                                // Referred or cancelled also moves the encounter status; any other
                                // arrival moves a cancelled encounter back to waiting and leaves
                                // other statuses unchanged.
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
        // Logged only after the state update, so rejected changes leave no entry.
        log("到诊状态", encounterId, "${encounter.patient.name} → ${status.label}")
        return null
    }

    /** 登记现场加号患者。 */
    fun registerWalkIn(name: String, age: String, gender: String, reason: String): String? {
        val session = _state.value.session ?: return "请先登录"
        if (session.role == DoctorRole.PHARMACIST) return "药师不可登记加号"
        if (name.isBlank()) return "请填写患者姓名"
        val ageInt = age.toIntOrNull() ?: return "请填写有效年龄"
        // Both ends are allowed: 0 and 120 pass.
        if (ageInt !in 0..120) return "年龄需在 0–120 之间"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            val safeReason = reason.trim().ifBlank { "现场加号" }
            val saved = runCatching {
                remoteApi.registerPatient(token, name.trim(), gender, ageInt, safeReason)
            }.getOrElse { error ->
                return "加号登记失败：${error.message ?: "网络异常"}"
            }
            val encounter = toEncounter(saved)
            // The saved encounter goes first, and any existing entry with the same id is dropped
            // so a repeated response does not duplicate it.
            _state.update { current ->
                current.copy(encounters = listOf(encounter) + current.encounters.filterNot { it.id == encounter.id })
            }
            log("加号登记", encounter.id, "${encounter.patient.name} · ${encounter.patient.age}岁 · ${encounter.reason}")
            return null
        }
        val now = LocalDateTime.now()
        // Last four digits of the epoch millis, e.g. 1700000012345 gives "2345" and the id
        // "ENC-<yyyyMMdd>-W2345".
        val serial = System.currentTimeMillis().toString().takeLast(4)
        val patient = Patient(
            id = "p-walk-$serial",
            name = name.trim(),
            age = ageInt,
            gender = gender,
            allergies = "加号"
        )
        val encounter = Encounter(
            id = "ENC-${now.format(DateTimeFormatter.ofPattern("yyyyMMdd"))}-W$serial",
            patient = patient,
            status = EncounterStatus.WAITING,
            arrival = ArrivalStatus.CHECKED_IN,
            reason = reason.ifBlank { "现场加号" },
            hpi = reason.ifBlank { "现场加号" },
            exam = "现场加号登记，资料待补采。",
            diagnosis = "待补采",
            assessment = "待核对",
            imagingAbnormal = listOf("现场加号", "资料待补"),
            labAbnormal = emptyList(),
            medications = emptyList(),
            timeline = listOf("四诊采集", "既往史", "用药清单"),
            pendingTasks = emptyList(),
            auditLog = emptyList(),
            scheduledTime = now.format(DateTimeFormatter.ofPattern("HH:mm")),
            scheduledDate = LocalDate.now().toString()
        )
        // New walk-ins go to the front of the list.
        _state.update { it.copy(encounters = listOf(encounter) + it.encounters) }
        log("加号登记", encounter.id, "${patient.name} · ${patient.age}岁 · ${encounter.reason}")
        return null
    }

}
