package com.vellatra.doctor.data

/** The overall phrase + algorithm currency. */
data class InstrumentOverall(
    /** 呈现状态 — "available" when a run result can be shown. */
    val status: String,
    val statement: String,
    val goal: String,
    val stage: String,
    val burden: String,
    val evidenceCount: Int,
    val algorithmVersion: String,
    val runId: String?,
) {
  /**
   * Any status other than exactly "available", including empty or unknown ones, counts as pending.
   */
  val pendingRun: Boolean get() = status != "available"
}
