/*
 * Holds a risk entry as a level string paired with its text.
 */
package com.vellatra.doctor.data

data class Risk(val level: String, val text: String)
