/*
 * Groups a calculator's formula, result label, unit and decimals with its inputs and score bands.
 */
package com.vellatra.doctor.data

data class CalculatorSpec(
    val formula: String,
    val formulaText: String,
    val resultLabel: String,
    val resultUnit: String,
    val decimals: Int,
    val inputs: List<CalcInput>,
    val bands: List<ScoreBand>,
)
