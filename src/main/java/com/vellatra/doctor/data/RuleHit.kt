/*
 * Holds one rule match: its type, title, detail and verse text.
 */
package com.vellatra.doctor.data

data class RuleHit(val type: String, val title: String, val detail: String, val verse: String)
