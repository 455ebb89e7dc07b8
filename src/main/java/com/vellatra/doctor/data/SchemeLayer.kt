/*
 * Immutable value for a layer: its name, focus, evidence strings and output.
 */
package com.vellatra.doctor.data

data class SchemeLayer(val name: String, val focus: String, val evidence: List<String>, val output: String)
