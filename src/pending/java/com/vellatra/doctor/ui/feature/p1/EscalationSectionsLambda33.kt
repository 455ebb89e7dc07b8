/*
 * Binds one lost-contact risk, the context and the review and stream-refresh states into a
 * (Composer, Int) -> Unit that hands them to sectionContent33 when invoked.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

internal class EscalationSectionsLambda33(
  private val `$context`: Context,
  private val `$risk`: P1DemoStores.LostContactRisk,
  private val `$reviewNotice`: MutableState<String>,
  private val `$reviewError`: MutableState<Boolean>,
  private val `$streamRefreshMessage`: MutableState<String?>,
  private val `$streamRefreshIsError`: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
  /**
   * The composer and int pass through unchanged after the captured values.
   */
  override fun invoke(p0: Composer, p1: Int) = sectionContent33(`$context`, `$risk`, `$reviewNotice`, `$reviewError`, `$streamRefreshMessage`, `$streamRefreshIsError`, p0, p1)
}
