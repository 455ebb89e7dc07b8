/*
 * Stores the calculator result panel's fifteen arguments and replays them through a two-argument
 * invoke. A caller that holds only a Composer and a changed-flag Int can re-run the panel with the
 * same values.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.runtime.Composer

/** Recompose callback that re-invokes the calculator result panel with its captured arguments. */
class ClinicalToolDetailScreenExternalSyntheticLambda8(
    val title: String,
    val primaryValue: String,
    val unit: String,
    val interpretation: String,
    val formula: String,
    val reference: String,
    val ratio: Float,
    val note: String,
    val highlighted: Boolean,
    val copyable: Boolean,
    val onCopy: () -> Unit,
    val onDismiss: () -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) :
    Function2<Any?, Any?, Any?> {
    /**
     * Casts the untyped arguments to Composer and Int, so a wrong type or null fails the cast; the
     * stored fields pass through in declaration order, followed by those two.
     */
    override fun invoke(composer: Any?, changed: Any?): Any = `CalculatorResultPanel$lambda$8`(title, primaryValue, unit, interpretation, formula, reference, ratio, note, highlighted, copyable, onCopy, onDismiss, changedFlags, changedFlags1, defaultFlags, composer as Composer, changed as Int)
}
