/*
 * Adapts ReportsScreen into a composable slot with no arguments of its own. It captures the
 * screen's inputs, including the context, view model and coroutine scope, and forwards them along
 * with the composer and change flags.
 */
package com.vellatra.doctor.ui.feature.patients

import android.content.Context

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

internal class PatientsScreenLambda13(
  private val `$q`: String,
  private val `$encounters`: List<Encounter>,
  private val `$followupCounts`: Map<String, Int>,
  private val `$context`: Context,
  private val `$model`: DoctorViewModel,
  private val `$scope`: CoroutineScope,
  private val `$batchActionMsg`: MutableState<String?>,
  private val `$exported`: MutableState<String?>,
  private val `$batchBusy`: MutableState<Boolean>,
) : Function2<Composer?, Int, Unit> {
  public override fun invoke(composer: Composer?, changed: Int) {
    // The three mutable states are the caller's own objects, so any writes made inside
    // ReportsScreen reach the caller. Argument order must match ReportsScreen's parameters.
    ReportsScreen(`$q`, `$encounters`, `$followupCounts`, `$context`, `$model`, `$scope`,
        `$batchActionMsg`, `$exported`, `$batchBusy`, composer, changed)
  }
}
