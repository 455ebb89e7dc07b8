package com.vellatra.doctor.data

import android.content.Context
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository(
    private val appContext: Context,
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi
) {
    private val _state = MutableStateFlow(DoctorState())
    val state: StateFlow<DoctorState> = _state.asStateFlow()

    // 签署医案：校验登录、角色、就诊状态与处方安全规则后，生成已签署医案、待审处方与随访任务。
    fun signEncounter(encounterId: String, draft: RecordDraft, followUpDays: Int, selectedTaskIndexes: Set<Int>): String? {
        // All checks read this one snapshot, while the later update applies to the state current
        // at that time. A null result means success; any string is a message for the user.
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
        val missing = FormulaTools.missingFields(draft)
        if (missing.isNotEmpty()) return "签署前请完成：${missing.joinToString("、")}"
        val formulaLines = FormulaTools.parseLines(draft.formula)
        val parsedDoses = FormulaTools.parseDoses(draft.formula)
        // 方中解析出药味时才过处方安全规则：妊娠禁忌以外的命中一律拦截；
        // 妊娠禁忌对女性患者拦截，对非女性患者只在处方备注中提示药师复核。
        val pregnancyWarning = if (formulaLines.isNotEmpty()) {
            // The return inside getOrElse exits signEncounter itself, so a rule-load failure
            // blocks signing and shows the failure message.
            val prescriptionRuleArchive = runCatching { PrescriptionRuleArchive.loadBlocking(appContext) }.getOrElse { e ->
                return "处方安全规则加载失败，暂不能签署：${e.message ?: "请重试"}"
            }
            val ruleLines = formulaLines.map { it.name }
            val ruleHits = prescriptionRuleArchive.check(ruleLines)
            val ruleBlocks = ruleHits.filter { it.type != "妊娠禁忌" }
            if (ruleBlocks.isNotEmpty()) {
                val types = ruleBlocks.map { it.type }.distinct().joinToString("、")
                return "处方含${types}，不能签署：" + ruleBlocks.joinToString("；") { "${it.title}（${it.detail}）" }
            }
            // Only the first pregnancy hit is named, even when several match.
            val pregnancyRule = ruleHits.firstOrNull { it.type == "妊娠禁忌" }
            if (pregnancyRule != null) {
                // This is a substring match, so any gender text containing 女 counts as female.
                if (encounter.patient.gender.contains("女")) {
                    return "患者为女性，方中含妊娠禁忌药味（${pregnancyRule.title}），须先确认孕产状态并调整后方可签署"
                }
                "方中含妊娠禁忌歌所列药味（${pregnancyRule.title}），患者非女性，药师复核时须确认孕产状态。"
            } else ""
        } else ""
        // 未选随访任务时默认取第一项。
        val chosenTaskIndexes = if (selectedTaskIndexes.isEmpty()) setOf(0) else selectedTaskIndexes
        // Each template pair is flipped to (second, first) for the remote call. Indexes with no
        // matching template are dropped silently, so an out-of-range selection yields fewer tasks.
        val chosenTasks = DemoData.taskTemplates.mapIndexed { i, pair -> i to pair }.filter { it.first in chosenTaskIndexes }.map { it.second.second to it.second.first }
        // When no dose count can be parsed from the formula, seven doses are assumed for both the
        // remote call and the local prescription.
        val doses = parsedDoses ?: 7

        var remoteSign: RemoteClinicalApi.SignResult? = null
        if (remoteMode) {
            val t = remoteToken() ?: return "请先登录"
            val r = runCatching {
                remoteApi.sign(t, encounterId, encounter.version, draft, formulaLines, 0, doses, "每日 1 剂，水煎分两次温服", null, followUpDays, chosenTasks, encounter.fourExam, encounter.hdeb)
            }
            r.exceptionOrNull()?.let { e ->
                return "签署失败：${e.message ?: "网络异常"}"
            }
            remoteSign = r.getOrThrow()
        }

        // This minute-precision stamp is shared by the record, the dispense date and the
        // follow-up.
        val signedAt = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        // 远端模式优先采用服务器返回的医案与处方，否则在本地生成。
        val visitRecord = remoteSign?.record?.let { toVisitRecord(it, encounter.patient.id) }
            ?: VisitRecord(
                id = "REC-$encounterId", encounterId = encounterId, patientId = encounter.patient.id, patientName = encounter.patient.name, chiefComplaint = draft.chiefComplaint, presentIllness = draft.presentIllness, fourExam = draft.fourExam, syndrome = draft.syndrome, treatmentPrinciple = draft.treatment, formula = draft.formula, medicationAdvice = draft.advice, followUp = draft.followUp, syndromeAnalysis = draft.syndromeAnalysis, formulaAnalysis = draft.formulaAnalysis, nursingAdvice = draft.nursing, expectedOutcome = draft.outcome, doctor = session.name, signedAt = signedAt, status = RecordStatus.SIGNED
            )
        val rx =
            remoteSign?.prescription?.let { toPrescription(it, encounter.patient.id) }
                ?: Prescription(
                    id = "RX-$encounterId", patientId = encounter.patient.id, patientName = encounter.patient.name, encounterId = encounterId, reviewer = session.name, dispenseDate = signedAt, packetCount = 0, doseDays = doses, status = RxStatus.PENDING, lines = formulaLines,
                    notes = buildString {
                        if (formulaLines.isEmpty()) append("未从方药中解析出药味（如\u201c自拟/见医嘱\u201d），须药师按医嘱录入后审方与核价。")
                        else append("待药师审方与核价；金额不由医生端写死。")
                        if (pregnancyWarning.isNotBlank()) append(" ").append(pregnancyWarning)
                    }
                )
        val followUp = FollowUp(
            encounterId = encounterId, patientId = encounter.patient.id, patientName = encounter.patient.name, syndrome = draft.syndrome, signedAt = signedAt, recommendedCycleDays = followUpDays, selectedCycleDays = followUpDays, tasks = DemoData.taskTemplates.mapIndexed { i, pair -> FollowUpTask("TASK-$encounterId-$i", pair.second, pair.first, false) }.filterIndexed { i, _ -> i in chosenTaskIndexes }, aiSuggestion = encounter.risks.firstOrNull()?.text
        )
        _state.update { s ->
            // 远端模式下审方队列由服务器同步，本地不插入。
            val reviewItems = if (remoteMode) s.reviewQueue else listOf(rx) + s.reviewQueue.filterNot { it.id == rx.id }
            // Only this encounter's DRAFT records are replaced, and other statuses stay.
            // Prescriptions are deduplicated by id and follow-ups by encounter, so a repeated sign
            // leaves one entry each.
            s.copy(encounters = s.encounters.map { if (it.id == encounterId) it.copy(status = EncounterStatus.COMPLETED) else it }, records = listOf(visitRecord) + s.records.filterNot { it.encounterId == encounterId && it.status == RecordStatus.DRAFT }, prescriptions = listOf(rx) + s.prescriptions.filterNot { it.id == rx.id }, followUps = listOf(followUp) + s.followUps.filterNot { it.encounterId == encounterId }, reviewQueue = reviewItems)
        }
        persistDrafts()
        clearLiveSession(encounterId)
        log("医案签署", visitRecord.id, "签署 v${visitRecord.version}；处方按方药内容生成并进入审方队列，随访任务已提交")
        // This is read after the update, so it reflects the newly committed state.
        val currentCapture = _state.value.captureFor(encounterId)
        if (currentCapture != null && !currentCapture.submitted) {
            log("签署留痕", encounterId, "采集未提交即签署，须医师确认证据完整性与缺口（A01–A11）", true)
        }
        // A failed refresh after a successful sign is only logged. The method still returns null
        // because the record is already signed.
        if (remoteMode) {
            refresh()?.let { err -> log("签署后同步", encounterId, err, true) }
        }
        return null
    }
}
