/*
 * Binds one refill request, the context and the review and refill-stream states into a (Composer,
 * Int) -> Unit that forwards them to sectionContent46 when invoked.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

internal class EscalationSectionsLambda46(
  private val `$context`: Context,
  private val `$request`: P1DemoStores.RefillRequest,
  private val `$reviewNotice`: MutableState<String>,
  private val `$reviewError`: MutableState<Boolean>,
  private val `$refillStreamMessage`: MutableState<String?>,
  private val `$refillStreamIsError`: MutableState<Boolean>,
) : (Composer, Int) -> Unit {
  /**
   * Captured values come first, followed by the composer and int as received.
   */
  override fun invoke(p0: Composer, p1: Int) = sectionContent46(`$context`, `$request`, `$reviewNotice`, `$reviewError`, `$refillStreamMessage`, `$refillStreamIsError`, p0, p1)
}
