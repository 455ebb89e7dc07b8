/*
 * Immutable value grouping inclusion and exclusion lists, one goal and baseline items.
 */
package com.vellatra.doctor.data

data class SchemePositioning(val inclusion: List<String>, val exclusion: List<String>, val goal: String, val baseline: List<String>)
