/*
 * Holds a knowledge item's kind, text and access flags, defaulting to public and granted.
 */
package com.vellatra.doctor.data

data class KnowledgeItem(
    val kind: KnowledgeKind,
    val title: String,
    val source: String,
    val body: String,
    val note: String,
    /** 资源授权域 */
    val scope: String = "公共经典 · 可引用",
    val granted: Boolean = true,
    val restricted: Boolean = false,
)
