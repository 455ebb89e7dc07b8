package com.vellatra.doctor.data

/**
 * The instrument projection for one subject and one encounter.
 */
data class InstrumentProjection(
    val subjectId: String,
    val encounterId: String,
    val stage: String,
    val rings: List<InstrumentRing>,
    val overall: InstrumentOverall,
    val axis: List<InstrumentHypothesis>,
    val local: List<InstrumentLocalIssue>,
    val domains: List<OpsDomain>,
    val gapActions: List<InstrumentGapAction>,
    val methods: List<InstrumentMethod>,
    val tracking: InstrumentTracking,
    val sediment: InstrumentSediment,
    val governance: String,
)
