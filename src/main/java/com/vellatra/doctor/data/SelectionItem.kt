/*
 * Holds one selectable item as text fields and flags; the last seven default to an empty string or
 * false, so callers may leave them out.
 */
package com.vellatra.doctor.data

/**
 * As a data class, equals, hashCode and copy use every constructor field, including the defaulted
 * ones.
 */
data class SelectionItem(
    val id: String,
    val name: String,
    val kind: String,
    val category: String,
    val method: String,
    val domain: String,
    val evidence: String,
    val price: String,
    val reason: String,
    val caution: String,
    val gapKind: String = "",
    val gap: String = "",
    val primary: Boolean = false,
    val alternativeOf: String = "",
    val notChosenReason: String = "",
    val owned: Boolean = false,
    val noBuyAlternative: String = "",
)
