/*
 * Holds the coroutine scope, view model, encounter and twelve MutableState<String> fields, and
 * exposes them as a three-argument function that forwards each call to planScreenSyntheticLambda4.
 */
package com.vellatra.doctor.ui.feature.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are stored by reference, so writes made through planScreenSyntheticLambda4
 * land in the same MutableState objects the creator passed in.
 */
public class PlanScreenExternalLambda4(
    public val `$scope`: CoroutineScope,
    public val `$model`: DoctorViewModel,
    public val `$encounter`: Encounter,
    public val `$planPatch$delegate`: MutableState<String>,
    public val `$threshold$delegate`: MutableState<String>,
    public val `$followUpDue$delegate`: MutableState<String>,
    public val `$followUpNote$delegate`: MutableState<String>,
    public val `$targetVersion$delegate`: MutableState<String>,
    public val `$planId$delegate`: MutableState<String>,
    public val `$fromVersion$delegate`: MutableState<String>,
    public val `$toVersion$delegate`: MutableState<String>,
    public val `$editMedName$delegate`: MutableState<String>,
    public val `$editMedDose$delegate`: MutableState<String>,
    public val `$editMedFreq$delegate`: MutableState<String>,
    public val `$editMedDuration$delegate`: MutableState<String>,
) : Function3<Any?, Any?, Any?, Any?> {
  /**
   * The fields are passed in constructor order, followed by the arguments cast to ColumnScope,
   * Composer and Int; a mismatched argument type throws ClassCastException, and the call's result
   * is returned unchanged.
   */
  public override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? =
      planScreenSyntheticLambda4(`$scope`, `$model`, `$encounter`, `$planPatch$delegate`,
      `$threshold$delegate`, `$followUpDue$delegate`, `$followUpNote$delegate`,
      `$targetVersion$delegate`, `$planId$delegate`, `$fromVersion$delegate`, `$toVersion$delegate`,
      `$editMedName$delegate`, `$editMedDose$delegate`, `$editMedFreq$delegate`,
      `$editMedDuration$delegate`, p0 as ColumnScope, p1 as Composer, p2
      as Int)
}
