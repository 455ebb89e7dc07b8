/*
 * Immutable record of one text with its book, chapter, kind and source.
 */
package com.vellatra.doctor.data

data class TeachingText(
    val id: String,
    val book: String,
    val chapter: String,
    val kind: String,
    val text: String,
    val textSimp: String,
    val charCount: Int,
    val sourceUrl: String,
)
