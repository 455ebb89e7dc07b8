/*
 * Holds a case's classification tags: layer, organ, domain and method lists, and stage.
 */
package com.vellatra.doctor.data

data class CaseTheoryTags(
    val layer: String,
    val organs: List<String>,
    val domains: List<String>,
    val methods: List<String>,
    val stage: String,
)
