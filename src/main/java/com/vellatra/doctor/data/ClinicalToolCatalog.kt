/*
 * Groups categories and tools under a version and an update stamp.
 */
package com.vellatra.doctor.data

data class ClinicalToolCatalog(
    val version: String,
    val updatedAt: String,
    val categories: List<ClinicalToolCategory>,
    val tools: List<ClinicalTool>
) {
    /**
     * Linear scan: the first id match wins, and no match gives null.
     */
    fun categoryOf(id: String): ClinicalToolCategory? = categories.firstOrNull { it.id == id }

    fun tool(id: String): ClinicalTool? = tools.firstOrNull { it.id == id }
}
