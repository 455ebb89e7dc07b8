package com.vellatra.doctor.data

/** A case brief: the metadata and extracted herbs and formulas, no body text. */
data class CaseBrief(
    val id: String,
    /** Index of the shard this case lives in. */
    val shard: Int,
    val book: String,
    val bookSimp: String,
    val volume: String,
    val category: String,
    val categorySimp: String,
    val title: String,
    val titleSimp: String,
    val charCount: Int,
    val kind: String,
    val herbs: List<String>,
    val formulas: List<String>,
    val quality: Int,
    val incomplete: Boolean,
    val theory: CaseTheoryTags,
)
