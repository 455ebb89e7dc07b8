package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.saveable.listSaver
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.RecordDraft
import kotlin.text.Regex

private val SYNDROMES = listOf(
    "肝郁脾虚，心神不宁",
    "肝郁脾虚",
    "心神不宁",
    "痰湿内扰",
    "自拟（见医嘱）",
)

// Saves the eight text fields in order; missing entries restore as empty strings.
private val DraftSaver = listSaver<RecordDraft, Any>(
    save = {
        listOf(
            it.chiefComplaint,
            it.presentIllness,
            it.fourExam,
            it.syndrome,
            it.treatment,
            it.formula,
            it.advice,
            it.followUp,
        )
    },
    restore = { l ->
        RecordDraft(
            l.getOrElse(0) { "" } as String,
            l.getOrElse(1) { "" } as String,
            l.getOrElse(2) { "" } as String,
            l.getOrElse(3) { "" } as String,
            l.getOrElse(4) { "" } as String,
            l.getOrElse(5) { "" } as String,
            l.getOrElse(6) { "" } as String,
            l.getOrElse(7) { "" } as String,
        )
    },
)

/**
 * The trailing whitespace is trimmed so the new line follows directly, without an empty line in
 * between.
 */
private fun appendLine(current: String, text: String): String =
    if (current.isNotBlank()) current.trimEnd().toString() + "\n" + text else text

private fun doseWarnings(formula: String): List<String> {
    if (formula.isBlank()) return emptyList()
    val parsed = FormulaTools.parseLines(formula)
    if (parsed.isEmpty()) {
        // A digit with nothing parsed suggests doses were written in an unrecognised form; no
        // digit at all means no doses were given.
        val hint = if (formula.contains(Regex("""\d"""))) {
            "未识别到「药名 + 剂量g」，请检查逐味剂量书写。"
        } else {
            "当前未含逐味剂量；如需核对常用量，请按「药名 9g」书写。"
        }
        return listOf(hint)
    }
    // Lines with a valid dose add no warning.
    return parsed.mapNotNull { line ->
        val g = line.dose.toDoubleOrNull()
        when {
            g == null -> "「${line.name}」剂量无法识别"
            g <= 0.0 -> "「${line.name}」剂量须大于 0"
            // Exactly 60g passes; only doses above it warn, so "61" warns and "60" does not.
            g > 60.0 -> "「${line.name}」${line.dose}g 超出常用上限 60g，请复核"
            else -> null
        }
    }
}
