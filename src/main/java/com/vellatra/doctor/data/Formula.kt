/*
 * Describes one formula entry as an immutable value: only id, name and category must be supplied,
 * and every other field defaults to empty.
 */
package com.vellatra.doctor.data

/**
 * Data class equality compares every field, including the sources list.
 */
data class Formula(
    val id: String,
    val name: String,
    val nameSimp: String = "",
    val category: String,       // 分类
    val categorySimp: String = "",
    val effect: String = "",
    val indication: String = "",   // 主治
    val composition: String = "",  // 组成
    val method: String = "",       // 用法
    val verse: String = "",        // 歌诀
    val note: String = "",         // 备注
    val sources: List<String> = emptyList(),
    val textSimp: String = "",     // 全文（简体）
    val sourceUrl: String = "",
)
