/*
 * Holds one archived case record: its source book, volume, category and title, the full original
 * text with optional simplified copies that default to empty, plus herb and formula lists, a
 * quality score and an incomplete flag.
 */
package com.vellatra.doctor.data

data class ArchivedCase(
    val id: String,
    val book: String,        // 出处
    val volume: String,      // 卷
    val category: String,    // 分类
    val bookSimp: String = "",
    val categorySimp: String = "",
    val title: String,
    val titleSimp: String = "",
    val text: String,        // 繁体原文
    val textSimp: String = "",
    val charCount: Int,
    val kind: String,
    val herbs: List<String> = emptyList(),
    val formulas: List<String> = emptyList(),
    val quality: Int = 0,
    val incomplete: Boolean = false,
)
