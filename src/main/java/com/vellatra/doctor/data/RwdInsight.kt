/*
 * Holds one insight as id, label, value and detail strings.
 */
package com.vellatra.doctor.data

data class RwdInsight(val id: String, val label: String, val value: String, val detail: String)
