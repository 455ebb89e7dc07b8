/*
 * Adapts PatientsScreen into a composable slot that takes a Modifier. It captures every screen
 * argument at construction and adds the modifier, composer and change flags on each call.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

import kotlin.jvm.functions.Function3

/**
 * Holds plain values and state objects by reference. The mutable ones are the caller's own
 * objects, so any writes made through them are seen by every other holder.
 */
internal class PatientsScreenLambda10(
  private val `$patientsState`: State<PatientsState>,
  private val `$model`: DoctorViewModel,
  private val `$batchMode`: MutableState<Boolean>,
  private val `$menuLoux`: Int,
  private val `$menuNonsuzhi`: Int,
  private val `$menuShos`: Int,
  private val `$menuXushi`: Int,
  private val `$batchSelected`: MutableState<Set<String>>,
  private val `$encounters`: List<Encounter>,
  private val `$page`: MutableIntState,
  private val `$pageSize`: MutableIntState,
  private val `$isTablet`: Boolean,
  private val `$summaries`: List<PatientSummary>,
  private val `$followupCounts`: Map<String, Int>,
  private val `$onOpenCockpit`: (String) -> Unit,
  private val `$onOpenPatient`: (Encounter) -> Unit,
  private val `$selectedIndex`: MutableIntState,
  private val `$showBatchConfirm`: MutableState<Boolean>,
  private val `$exported`: MutableState<String?>,
  private val `$batchActionMsg`: MutableState<String?>,
  private val `$batchBusy`: MutableState<Boolean>,
) : Function3<Modifier, Composer?, Int, Unit> {
  /**
   * Has the Function3 shape of a composable lambda that receives a Modifier. The composer and
   * changed values come from the Compose runtime and are passed on unchanged.
   */
  public override fun invoke(
    modifier: Modifier,
    composer: Composer?,
    changed: Int,
  ) {
    // Argument order must match PatientsScreen's parameters. Several neighbours share a type, such
    // as the four Int menu values and the two MutableIntState page fields, so swapping them would
    // still compile.
    PatientsScreen(`$patientsState`, `$model`, `$batchMode`, `$menuLoux`, `$menuNonsuzhi`,
        `$menuShos`, `$menuXushi`, `$batchSelected`, `$encounters`, `$page`, `$pageSize`,
        `$isTablet`, `$summaries`, `$followupCounts`, `$onOpenCockpit`, `$onOpenPatient`,
        `$selectedIndex`, `$showBatchConfirm`, `$exported`, `$batchActionMsg`, `$batchBusy`,
        modifier, composer, changed)
  }
}
