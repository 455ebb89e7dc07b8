/*
 * Immutable record of one fact, with its text, source and confirmation flag.
 */
package com.vellatra.doctor.data

data class LiveFactRecord(
    val id: String,
    val text: String,
    val source: String,
    val confirmed: Boolean
)
