/*
 * One reference-table row, holding a named value with its unit and a note.
 */
package com.vellatra.doctor.data

data class ReferenceRow(val name: String, val value: String, val unit: String, val note: String)
