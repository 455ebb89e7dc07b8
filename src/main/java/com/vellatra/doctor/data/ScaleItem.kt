/*
 * One question whose option scores ScaleSpec multiplies by weight.
 */
package com.vellatra.doctor.data

data class ScaleItem(
  val id: String,
  val text: String,
  val weight: Int,
  val options: List<ScaleOption>,
)
