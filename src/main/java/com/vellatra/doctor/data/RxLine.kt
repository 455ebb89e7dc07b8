/*
 * Carries one line's name, processing, dose and usage as plain strings.
 */
package com.vellatra.doctor.data

data class RxLine(
  val name: String,
  val processing: String,
  val dose: String,
  val usage: String,
)
