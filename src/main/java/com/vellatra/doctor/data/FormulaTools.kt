/*
 * Local prescription helpers with no shared state: herb and dose lines are parsed from composition
 * text, a dose count is read, and blank required draft fields are listed.
 */
package com.vellatra.doctor.data

/** 经方本地工具：解析组成、剂量、缺失项校验。 */
object FormulaTools {

    /** 解析方药组成文本（药名 + 数字剂量，如「桂枝9g、芍药9g」）→ 逐味行。 */
    fun parseLines(formula: String): List<RxLine> {
        // Takes the text inside full-width parentheses, falling back to ASCII parentheses, or
        // empty if there are none.
        val full = formula.substringAfter("（", "").substringBefore("）")
            .ifBlank { formula.substringAfter("(", "").substringBefore(")") }
        // The parenthesised text is split only if it holds a digit. For example, "桂枝汤（桂枝9g、芍药9g）"
        // yields "桂枝9g" and "芍药9g".
        val names = (if (full.any(Char::isDigit)) full else formula)
            .substringBefore("（").substringBefore("(")
            .split("、", "，", ",", "；", ";", "\n")
            .map(String::trim).filter(String::isNotBlank)
        // Matches a name of 1 to 20 characters, then an integer or decimal dose and an optional
        // unit. The unit is dropped, and lines without a number are skipped.
        val p = Regex("^([\\p{IsHan}A-Za-z·]{1,20})\\s*([0-9]+(?:\\.[0-9]+)?)\\s*(g|克|mg|钱)?$")
        return names.mapNotNull { line ->
            val m = p.find(line) ?: return@mapNotNull null
            RxLine(m.groupValues[1], "", m.groupValues[2], "水煎服")
        }
    }

    /** 「6剂」一类 → 剂数。 */
    fun parseDoses(formula: String): Int? =
        Regex("(\\d+)\\s*剂").find(formula)?.groupValues?.get(1)?.toIntOrNull()

    /** 流程护栏：缺哪些必填项（主诉/辨证/治法/方药/医嘱/复诊计划）。 */
    fun missingFields(draft: RecordDraft): List<String> = buildList {
        if (draft.chiefComplaint.isBlank()) add("主诉")
        if (draft.syndrome.isBlank()) add("辨证")
        if (draft.treatment.isBlank()) add("治法")
        if (draft.formula.isBlank()) add("方药")
        if (draft.advice.isBlank()) add("医嘱")
        if (draft.followUp.isBlank()) add("复诊计划")
    }
}
