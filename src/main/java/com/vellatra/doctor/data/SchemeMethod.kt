/*
 * Immutable method record whose boundary falls back to a fixed default text unless given.
 */
package com.vellatra.doctor.data

data class SchemeMethod(
    val name: String,
    val role: String,
    val rationale: String,
    val actions: List<String>,
    val boundary: String = "只生成行为与照护任务，不改药味、剂量与处方"
)
