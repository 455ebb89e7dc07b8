/*
 * Holds the parsed archive; total counts formulas across all groups, recomputed on every access.
 */
package com.vellatra.doctor.data

data class ClassicFormulaLibrary(
    val version: Int,
    val title: String,
    val authority: String,
    val publishedAt: String,
    val sourceUrl: String,
    val preface: FormulaPreface,
    val groups: List<FormulaGroup>,
) {
    val total: Int get() = groups.sumOf { it.items.size }
}
