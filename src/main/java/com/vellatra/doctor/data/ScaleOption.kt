/*
 * Pairs an answer label with the integer score it contributes.
 */
package com.vellatra.doctor.data

data class ScaleOption(
  val label: String,
  val score: Int,
)
