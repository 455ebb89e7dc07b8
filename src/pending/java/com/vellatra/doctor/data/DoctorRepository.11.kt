package com.vellatra.doctor.data

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository(
    private val appContext: Context,
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi,
) {
    private val _state = MutableStateFlow(DoctorState())

    fun amendRecord(recordId: String, draft: RecordDraft, reason: String): String? {
        val session = _state.value.session ?: return "请先登录"
        if (!session.role.canActAsMaster) return "学徒不得签署或更正医案"
        if (reason.isBlank()) return "请填写更正原因，更正须留痕"
        val origin = _state.value.records.firstOrNull { it.id == recordId } ?: return "医案不存在"
        if (origin.status != RecordStatus.SIGNED) return "仅已签署医案可发起更正"

        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            val result = runCatching {
                // The version the amendment was based on is sent along, so the server can tell
                // whether the record changed in the meantime.
                remoteApi.amend(token, recordId, draft, reason, origin.version)
            }
            result.exceptionOrNull()?.let { e ->
                val msg = e.message.orEmpty()
                // Conflicts are recognised only from the exception text, by "VERSION_CONFLICT" or
                // "版本"; any other failure is reported as a generic amend failure.
                return if (msg.contains("VERSION_CONFLICT") || msg.contains("版本")) {
                    "版本冲突：${msg.ifBlank { "请刷新后重新发起更正" }}"
                } else {
                    "更正失败：${msg.ifBlank { "网络异常" }}"
                }
            }
            // In remote mode local state is not edited; it is reloaded from the server, and a
            // non-null result of refresh is logged.
            refresh()?.let { log("更正后同步", recordId, it, true) }
            P1DemoStores.bumpMetric(appContext, "record_amend_signed")
            log("医案更正", recordId, "服务端更正基于 v${origin.version}；原因：${reason.trim()}")
            return null
        }

        val nextVersion = origin.version + 1
        val signedAt = now()
        // The amendment is a new record, not an edit in place: a v1 record of encounter E1 yields
        // id REC-E1-v2 with version 2, and amendedFromId points back to the v1 id.
        val amended = origin.copy(
            id = "REC-${origin.encounterId}-v$nextVersion",
            version = nextVersion,
            amendedFromId = origin.id,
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
        // The new version is put at the front, and the original stays in the list, so every
        // version of the encounter remains visible.
        _state.update { current ->
            current.copy(
                records = listOf(amended) + current.records,
                followUps = current.followUps.map { task ->
                    if (task.encounterId == origin.encounterId) {
                        // Follow-ups for this encounter take the amended syndrome and the new
                        // signing time.
                        task.copy(syndrome = draft.syndrome, signedAt = signedAt)
                    } else task
                },
            )
        }
        P1DemoStores.bumpMetric(appContext, "record_amend_signed")
        log("医案更正", amended.id, "新建 v$nextVersion 更正 ${origin.id}；原因：${reason.trim()}")
        return null
    }

    fun toggleTask(encounterId: String, taskId: String): String? {
        val currentDone = _state.value.followUps.firstOrNull { it.encounterId == encounterId }
            ?.tasks?.firstOrNull { it.id == taskId }?.done
            ?: return "随访任务不存在"
        return setFollowUpTaskDone(taskId, !currentDone)
    }

    fun saveDraft(encounterId: String, draft: RecordDraft) {
        // 同一就诊只保留最新一份草稿，随后持久化草稿
        val now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // An unknown encounter saves and persists nothing.
        val patient = _state.value.encounters.firstOrNull { it.id == encounterId }?.patient ?: return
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
        // Only DRAFT records of this encounter are replaced; signed records of the same encounter
        // are kept.
        _state.update { s ->
            s.copy(records = listOf(rec) + s.records.filterNot { it.encounterId == encounterId && it.status == RecordStatus.DRAFT })
        }
        persistDrafts()
    }

    private fun mapRemoteFollowUps(
        remote: List<RemoteClinicalApi.RemoteFollowUpTask>,
        cases: List<Encounter>,
        records: List<VisitRecord>,
    ): List<FollowUp> {
        val caseById = cases.associateBy { it.id }
        // When several records share an encounter, the one furthest down the list wins.
        val recordByEncounter = records.associateBy { it.encounterId }
        val today = LocalDate.now()
        // Sorted by remaining days and then by name, so overdue items come first.
        return remote
            .groupBy { it.encounterId }
            .map { (encounterId, tasks) ->
                val case = caseById[encounterId]
                val record = recordByEncounter[encounterId]
                val signedAt = record?.signedAt ?: tasks.first().dueDate
                val signed = parse(signedAt)
                // Only the first 10 characters, the yyyy-MM-dd part, are parsed, so a full
                // timestamp still yields a date.
                val due = runCatching { LocalDate.parse(tasks.first().dueDate.take(10)) }.getOrNull()
                val days = if (signed != null && due != null) {
                    // Signing and due date on the same day still gives an interval of 1; if either
                    // date cannot be read, the interval is 7.
                    ChronoUnit.DAYS.between(signed.toLocalDate(), due).toInt().coerceAtLeast(1)
                } else 7
                // This is negative once overdue, and 0 when there is no due date.
                val remainDays = if (due != null) ChronoUnit.DAYS.between(today, due).toInt() else 0
                FollowUp(
                    encounterId = encounterId,
                    patientId = case?.patient?.id ?: tasks.first().subjectId,
                    patientName = case?.patient?.name ?: tasks.first().subjectName ?: "患者",
                    syndrome = record?.syndrome ?: case?.reason ?: "随访任务",
                    signedAt = signedAt,
                    intervalDays = days,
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
            // Partial days are truncated, so 6.5 days left counts as 6.
            val remain = ChronoUnit.DAYS.between(now, signedAt.plusDays(days.toLong())).toInt()
            // Seeded tasks mark the first two templates as done.
            FollowUp(
                encounterId = rec.encounterId,
                patientId = rec.patientId,
                patientName = rec.patientName,
                syndrome = rec.syndrome,
                signedAt = rec.signedAt,
                intervalDays = days,
                remainDays = remain,
                tasks = DemoData.taskTemplates.mapIndexed { i, (method, title) ->
                    FollowUpTask("SEED-${rec.id}-$i", title, method, done = i < 2)
                },
                null,
            )
        }
    }

    /**
     * This is null for null or any other format, and callers then skip the record or use a
     * fallback.
     */
    private fun parse(s: String?): LocalDateTime? = runCatching {
        LocalDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrNull()

    private fun remoteTime(raw: String?): String =
        raw?.takeIf { it.isNotBlank() }
            ?.let { s ->
                runCatching {
                    // The server instant is shown in the device time zone; text that does not
                    // parse is returned unchanged, and a null or blank value becomes the current
                    // time.
                    Instant.parse(s).atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                }.getOrDefault(s)
            } ?: now()
}
