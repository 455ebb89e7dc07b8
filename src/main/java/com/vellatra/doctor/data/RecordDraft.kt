/*
 * Builds a structured medical-record draft from an Encounter, optionally merging in confirmed
 * LiveFactRecord entries. The one-argument from copies the chief complaint and present illness and
 * flattens the four-exam entries into one string. The two-argument from starts from that result
 * and adds confirmed facts to either the four-exam text or the present illness. Syndrome,
 * treatment, formula, advice and follow-up always start empty.
 */
package com.vellatra.doctor.data

/** 结构化的病历草稿。 */
data class RecordDraft(
    val chiefComplaint: String,     // 主诉
    val presentIllness: String,     // 现病史
    val fourExam: String,           // 四诊要点（合并成一段）
    val syndrome: String,           // 辨证
    val treatment: String,          // 治法
    val formula: String,            // 方药
    val advice: String,             // 处置/医嘱
    val followUp: String,           // 随访
    val syndromeAnalysis: String = "", // 辨证依据
    val formulaAnalysis: String = "",  // 拟方思路
    val nursing: String = "",          // 调护（保健/饮食/起居/护理）
    val outcome: String = "",          // 疗效判定
) {
    companion object {
        fun from(e: Encounter): RecordDraft {
            // Entries whose qualityTone is "missing" are dropped, and each remaining entry becomes
            // "kind：finding1、finding2", joined with "；". For example, kinds 望 and 切 give
            // "望：舌红；切：脉数".
            val exam = e.fourExam.filter { it.qualityTone != "missing" }
                .joinToString("；") { "${it.kind}：${it.findings.joinToString("、")}" }
            return RecordDraft(
                chiefComplaint = e.chiefComplaint,
                presentIllness = e.presentIllness,
                fourExam = exam,
                syndrome = "",
                treatment = "",
                formula = "",
                advice = "",
                followUp = "",
            )
        }

        fun from(e: Encounter, facts: List<LiveFactRecord>): RecordDraft {
            val base = from(e)
            val confirmed = facts.filter { it.confirmed }
            // Unconfirmed facts never reach the draft, and with no confirmed facts the base draft
            // comes back unchanged.
            if (confirmed.isEmpty()) return base
            val fourExamPrefixes = setOf("望", "闻", "问", "切")
            // 来源以四诊之一开头的事实并入四诊要点，其余作为已确认内容追加到现病史
            val fourExamFacts = confirmed.filter { r -> fourExamPrefixes.any { r.source.startsWith(it) } }
            // Facts are split by id, so any fact sharing an id with a four-exam fact also stays
            // out of the present illness.
            val otherFacts = confirmed.filter { r -> fourExamFacts.none { it.id == r.id } }
            // A blank base contributes nothing, which avoids a leading "；", and distinct removes
            // repeated segments.
            val fourExam = (listOfNotNull(base.fourExam.takeIf { it.isNotBlank() }) +
                fourExamFacts.map { "${it.source}：${it.text}" }).distinct().joinToString("；")
            // Lines are joined with newlines here, and duplicates are kept.
            val presentIllness = (listOfNotNull(base.presentIllness.takeIf { it.isNotBlank() }) +
                otherFacts.map { "【已确认】${it.text}" }).joinToString("\n")
            return base.copy(fourExam = fourExam, presentIllness = presentIllness)
        }
    }
}
