/*
 * Immutable record of one AI device; callers may omit candidates and pipeline, which default to an
 * empty list and null.
 */
package com.vellatra.doctor.data

data class AiDevice(
    val id: String,
    val name: String,
    val kind: String,
    val status: String,
    val capabilities: List<String>,
    val today: String,
    val governance: String,
    val candidates: List<AiCandidate> = emptyList(),
    val pipeline: AiPipeline? = null,
)
