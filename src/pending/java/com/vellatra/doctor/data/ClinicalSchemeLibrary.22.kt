package com.vellatra.doctor.data

// Holds the private profile type that groups the diet and environment details, hints and
// focus for one category.
internal object ClinicalSchemeLibrary {
    /**
     * Diet and environment fields mirror each other; as a data class, equality compares all ten
     * fields.
     */
    private data class CategoryProfile(
        val dietRequired: List<String>,
        val dietMetrics: List<String>,
        val dietTarget: String,
        val dietActions: List<String>,
        val envRequired: List<String>,
        val envMetrics: List<String>,
        val envTarget: String,
        val envActions: List<String>,
        val methodHints: List<String>,
        val focus: String
    )

}
