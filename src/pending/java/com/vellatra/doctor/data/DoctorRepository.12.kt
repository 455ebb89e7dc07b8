package com.vellatra.doctor.data

import java.time.LocalDate
import java.time.LocalDateTime

// Conversions from remote clinical API objects (encounters, visit records, prescriptions,
// pharmacy orders) into the app's own models, plus the companion helpers for money and dates.
class DoctorRepository(
) {
    /**
     * The HDEB domains come out in sorted key order (B, D, E, H), not in HDEB order. submittedAt
     * keeps the last five characters of remoteTime. day becomes "today" only when its first ten
     * characters equal the device's local date. At most three questions are kept, and pulse,
     * tongue and auscultation always start empty.
     */
    private fun toEncounter(
        encounter: RemoteClinicalApi.RemoteEncounter,
        exam: RemoteClinicalApi.RemoteExam?
    ): Encounter = Encounter(
        id = encounter.id,
        patient = Patient(
            id = encounter.subjectId,
            name = encounter.subjectName ?: "患者",
            age = encounter.subjectAge,
            sex = encounter.subjectSex.ifBlank { "—" },
            complaint = "远程复诊"
        ),
        status = EncounterStatusContract.toDoctorStatus(
            EncounterStatusContract.fromServer(encounter.status)
        ),
        reason = encounter.reason,
        chiefComplaint = encounter.chiefComplaint.ifBlank { encounter.reason },
        presentIllness = encounter.presentIllness.ifBlank { "患者未填写现病史" },
        pastHistory = encounter.pastHistory.ifBlank { "患者未填写既往史" },
        medication = encounter.medication.ifBlank { "患者未填写正在用药" },
        pulse = emptyList(),
        tongue = emptyList(),
        auscultation = emptyList(),
        exams = buildList {
            // A null exam adds both placeholders. An empty hdeb list also counts as missing,
            // because none() is true on an empty list.
            if (exam == null || exam.fourExam.isEmpty()) add("四诊资料待采集")
            if (exam == null || exam.hdeb.none { it.available }) add("HDEB 资料待补充")
        },
        submittedAt = remoteTime(encounter.createdAt).takeLast(5),
        day = remoteTime(encounter.createdAt).take(10).let { if (it == LocalDate.now().toString()) "today" else it },
        documents = encounter.documents,
        questions = encounter.questions.take(3),
        symptomDiary = encounter.symptomDiary,
        version = encounter.version,
        fourExams = exam?.fourExam.orEmpty().map {
            // Any qualityTone other than "ok" or "warn", including an unknown one, is shown as
            // missing.
            FourExam(
                kind = it.kind,
                findings = it.findings,
                quality = when (it.qualityTone) {
                    "ok" -> "合格"
                    "warn" -> "需复核"
                    else -> "缺失"
                },
                tone = it.qualityTone,
                source = it.source,
                capturedAt = remoteTime(it.capturedAt)
            )
        },
        hdeb = exam?.hdeb.orEmpty()
            .groupBy { it.domain }
            .toSortedMap()
            .map { (domain, rows) ->
                HdebDomain(
                    key = domain,
                    label = when (domain) {
                        "H" -> "H 健康证据"
                        "D" -> "D 数据缺口"
                        "E" -> "E 真实需求"
                        "B" -> "B 行为执行"
                        else -> domain
                    },
                    filled = rows.count { it.available },
                    total = rows.size,
                    items = rows.map { HdebItem(it.label, it.value, it.available) }
                )
            }
    )

    /**
     * A non-blank fallbackPatientId wins over the record's subjectId. Every converted record is
     * marked SIGNED whatever the server sent.
     */
    private fun toVisitRecord(
        record: RemoteClinicalApi.RemoteRecord,
        fallbackPatientId: String
    ): VisitRecord = VisitRecord(
        id = record.id,
        encounterId = record.encounterId,
        patientId = fallbackPatientId.ifBlank { record.subjectId.orEmpty() },
        patientName = record.subjectName ?: "患者",
        chiefComplaint = record.chiefComplaint,
        presentIllness = record.presentIllness,
        fourExam = record.fourExam,
        syndrome = record.syndrome,
        treatment = record.treatment,
        formula = record.formula,
        advice = record.advice,
        followUp = record.followUp,
        syndromeAnalysis = record.syndromeAnalysis,
        formulaAnalysis = record.formulaAnalysis,
        nursing = record.nursing,
        outcome = record.outcome,
        doctorName = record.doctorName,
        signedAt = remoteTime(record.signedAt),
        status = RecordStatus.SIGNED,
        version = record.version
    )

    /**
     * Here too a non-blank fallbackPatientId takes precedence over subjectId.
     */
    private fun toPrescription(
        record: RemoteClinicalApi.RemoteRx,
        fallbackPatientId: String
    ): Prescription = Prescription(
        id = record.id,
        patientId = fallbackPatientId.ifBlank { record.subjectId.orEmpty() },
        patientName = record.subjectName ?: "患者",
        encounterId = record.encounterId,
        doctorName = record.doctorName,
        signedAt = remoteTime(record.issuedAt),
        amountFen = record.amountFen,
        doses = record.doses,
        reviewStatus = RxStatusContract.toDoctorStatus(
            RxStatusContract.fromServer(record.reviewStatus)
        ),
        items = record.items.map {
            RxLine(
                name = it.name,
                processing = it.processing,
                dose = it.dose,
                usage = it.usage
            )
        },
        reviewNote = record.reviewNote
    )

    private fun toPharmacyOrder(order: RemoteClinicalApi.RemoteRxOrder): PharmacyOrder = PharmacyOrder(
        id = order.id,
        rxId = order.prescriptionId,
        addressText = order.addressText,
        status = order.status,
        note = order.note,
        updatedAt = remoteTime(order.updatedAt)
    )

    companion object {
        // Amounts stay in fen until display; for example 12345 fen becomes "¥123.45".
        fun yuan(fen: Int): String = "¥%.2f".format(fen / 100.0)

        fun todayLabel(): String {
            // Read the clock once so the date and the weekday always describe the same moment.
            val now = LocalDateTime.now()
            // dayOfWeek runs from 1 (Monday) to 7 (Sunday), so % 7 sends Sunday to index 0, "日",
            // and Monday to index 1, "一".
            val w = listOf("日", "一", "二", "三", "四", "五", "六")[now.dayOfWeek.value % 7]
            return "%d-%02d-%02d 周%s".format(now.year, now.monthValue, now.dayOfMonth, w)
        }
    }
}
