/*
 * Holds one knowledge index row and maps its type code to a Chinese display label, falling back to
 * a generic label for unknown codes.
 */
package com.vellatra.doctor.data

/** knowledge-index.json 的一条知识索引（内嵌 assets） */
data class KnowledgeIndexEntry(
    val type: String,
    val id: String,
    val title: String,
    val sub: String,
    val snippet: String,
) {
    val typeLabel: String
        get() = when (type) {
            "classic" -> "典籍"
            "formula" -> "方剂"
            "herb" -> "中药"
            "case" -> "医案"
            "teaching" -> "教学"
            else -> "知识"
        }
}
