package com.vellatra.doctor.data

/** 临床辨证论治方案结构化对象。 */
data class ClinicalScheme(
    val id: String,
    val code: String,
    val name: String,
    val category: String,
    val reviewState: String,
    val positioning: SchemePositioning,
    val layers: List<SchemeLayer>,
    val domains: List<SchemeDomain>,
    val methods: List<SchemeMethod>,
    val stages: List<SchemeStage>,
    val workflow: SchemeWorkflow,
    val quality: List<String>,
)
