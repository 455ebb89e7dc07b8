/*
 * Holds one herb entry; omitted text fields default to empty strings and sources to an empty list.
 */
package com.vellatra.doctor.data

data class Herb(
    val id: String,
    val name: String,
    val nameSimp: String,
    val dept: String,
    val category: String,
    val alias: String = "",
    val nature: String = "",
    val indications: String = "",
    val note: String = "",
    val summary: String = "",
    val sources: List<String> = emptyList(),
    val textSimp: String = ""
)
