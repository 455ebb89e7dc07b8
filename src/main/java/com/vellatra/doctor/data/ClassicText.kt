package com.vellatra.doctor.data

/** 经典原文。[textSimp] 为简体文本。 */
data class ClassicText(
    val id: String,
    val book: String,
    val bookSimp: String,
    val volume: String,
    val chapter: String,
    val chapterSimp: String,
    val text: String,
    val textSimp: String,
    val charCount: Int,
    val kind: String,
    val sourceUrl: String,
    val dynasty: String = "",
)
