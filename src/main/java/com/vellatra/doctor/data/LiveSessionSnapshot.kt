/*
 * Immutable snapshot of one encounter's session, holding its facts and utterances.
 */
package com.vellatra.doctor.data

data class LiveSessionSnapshot(
    val encounterId: String,
    val running: Boolean,
    val seconds: Int,
    val facts: List<LiveFactRecord>,
    val utterances: List<String>
)
