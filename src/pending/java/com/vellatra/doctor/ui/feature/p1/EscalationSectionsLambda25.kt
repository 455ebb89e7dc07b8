/*
 * Adapts a Compose column content slot to sectionContent25: the object holds the values captured
 * for the escalation section and, when called with a column scope, composer and int, passes all of
 * them on in one call.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

internal class EscalationSectionsLambda25(
    private val `$this_sectionContent`: List<P1DemoStores.AdviceReceipt>,
    private val `$alerts`: List<P1DemoStores.AlertCard>,
    private val `$context`: Context,
    private val `$reviewNotice`: MutableState<String>,
    private val `$reviewError`: MutableState<Boolean>,
    private val `$streamRefreshMessage`: MutableState<String>,
    private val `$streamRefreshIsError`: MutableState<Boolean>,
    private val `$streamLastRefreshAt`: MutableState<String?>,
) : (ColumnScope, Composer, Int) -> Unit {
  override fun invoke(
    p0: ColumnScope,
    p1: Composer,
    p2: Int,
  ) {
    // Captured values go first, then the three invocation arguments, in the order sectionContent25
    // takes them.
    sectionContent25(`$this_sectionContent`, `$alerts`, `$context`, `$reviewNotice`, `$reviewError`, `$streamRefreshMessage`, `$streamRefreshIsError`, `$streamLastRefreshAt`, p0, p1, p2)
  }
}
