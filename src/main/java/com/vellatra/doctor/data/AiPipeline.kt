/*
 * Immutable holder of five integer values, carried optionally by AiDevice as its pipeline field.
 */
package com.vellatra.doctor.data

data class AiPipeline(
    val collected: Int,
    val drafted: Int,
    val pendingSign: Int,
    val signed: Int,
    val rwd: Int,
)
