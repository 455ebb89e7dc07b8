/*
 * Describes one clinical tool entry and derives from it a display label for its kind and a
 * lowercased text for search matching.
 */
package com.vellatra.doctor.data

import java.util.Locale

data class ClinicalTool(
    val id: String,
    val category: String,
    val name: String,
    val subtitle: String,
    val keywords: List<String>,
    val kind: String,
    val summary: String,
    val source: String,
    val note: String,
    val scale: ScaleSpec? = null,
    val calculator: CalculatorSpec? = null,
    val reference: ReferenceSpec? = null,
) {
    /**
     * Any kind other than the four listed, including an empty one, falls back to the generic tool
     * label instead of failing.
     */
    val kindLabel: String
        get() = when (kind) {
            "scale" -> "量表"
            "calculator" -> "计算器"
            "reference" -> "参考"
            "compat" -> "配伍"
            else -> "工具"
        }

    /**
     * Rebuilt on every access, and id, category, source and note are not included. Locale.ROOT
     * keeps the lowercasing the same whatever the device locale is.
     */
    val searchText: String
        get() = buildString {
            append(name).append(' ')
            append(subtitle).append(' ')
            append(summary).append(' ')
            append(keywords.joinToString(" "))
        }.lowercase(Locale.ROOT)
}
