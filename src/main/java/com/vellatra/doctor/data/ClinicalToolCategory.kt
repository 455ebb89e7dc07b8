/*
 * Describes one tool category, found by id through ClinicalToolCatalog.categoryOf.
 */
package com.vellatra.doctor.data

data class ClinicalToolCategory(
    val id: String,
    val name: String,
    val subtitle: String,
    val description: String
)
