/*
 * Packs the plan, online flag, scope, view model, encounter, follow-up due date and targetVersion
 * state into an object callable as a three-argument function, which forwards each call to
 * planScreenSyntheticLambda20.
 */
package com.vellatra.doctor.ui.feature.plan

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ChronicPlan
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

public class PlanScreenExternalLambda20(
    public val `$plan`: ChronicPlan,
    public val `$isOnline`: Boolean,
    public val `$scope`: CoroutineScope,
    public val `$model`: DoctorViewModel,
    public val `$encounter`: Encounter,
    public val `$followUpDue`: String,
    public val `$targetVersion$delegate`: MutableState<String>,
) : Function3<Any?, Any?, Any?, Any?> {
  /**
   * The arguments are cast to ColumnScope, Composer and Int in that order, and any other type
   * makes the cast throw ClassCastException.
   */
  public override fun invoke(p0: Any?, p1: Any?, p2: Any?): Any? =
      planScreenSyntheticLambda20(`$plan`, `$isOnline`, `$scope`, `$model`, `$encounter`,
      `$followUpDue`, `$targetVersion$delegate`, p0 as ColumnScope, p1 as Composer, p2 as Int)
}
