package com.vellatra.doctor.data

/**
 * One choice of a select-type calculator input; value is what the formula reads.
 */
data class CalcOption(
  val label: String,
  val value: String,
)
