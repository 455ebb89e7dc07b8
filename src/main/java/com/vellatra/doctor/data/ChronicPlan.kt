/*
 * Immutable record of a chronic-condition plan: its assessment notes, intensity, targets, actions,
 * monitors, review schedule and triggers, safety items and formula details, with no behaviour of
 * its own.
 */
package com.vellatra.doctor.data

data class ChronicPlan(
    val condition: String,
    val pathwayNote: String,
    val stage: String,
    val risk: String,
    val reversal: String,
    val intensity: PlanIntensity,
    val evidence: String,
    val gaps: List<String>,
    val hypotheses: List<String>,
    val localIssues: List<String>,
    val patterns: List<String>,
    val targets: List<PlanTarget>,
    val actions: List<PlanAction>,
    val monitors: List<PlanMonitor>,
    val nextReview: String,
    val reviewTriggers: List<String>,
    val safety: List<PlanSafety>,
    val formula: String,
    val formulaNote: String,
    val sourceNote: String,
)
