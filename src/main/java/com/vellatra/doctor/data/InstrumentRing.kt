package com.vellatra.doctor.data

/** One ring figure. */
data class InstrumentRing(
    val key: String,
    val name: String,
    /** 呈现状态. */
    val status: String,
    val ratio: Float,
    val drilldown: String,
)
