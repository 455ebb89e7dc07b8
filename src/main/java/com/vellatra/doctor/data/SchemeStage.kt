/*
 * Immutable value naming a stage with its goal and exit condition strings.
 */
package com.vellatra.doctor.data

data class SchemeStage(val name: String, val goal: String, val exit: List<String>)
