/*
 * A composable content object for one standard acknowledgement item: it stores the context, the
 * item, the all flag, the alerts and the review and queue states, and forwards them with the
 * composer and int to sectionContent27.
 */
package com.vellatra.doctor.ui.feature.p1

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.P1DemoStores

internal class EscalationSectionsLambda27(
    private val `$context`: Context,
    private val `$item`: P1DemoStores.StandardAckItem,
    private val `$all`: Boolean,
    private val `$alerts`: List<P1DemoStores.AlertCard>,
    private val `$reviewNotice`: MutableState<String>,
    private val `$reviewError`: MutableState<Boolean>,
    private val `$queueFeedback`: MutableState<String?>,
    private val `$queueFeedbackIsError`: MutableState<Boolean>,
    private val `$queueLastRefreshAt`: MutableState<String?>,
) : (Composer, Int) -> Unit {
    /**
     * Argument order must match sectionContent27's parameters.
     */
    override fun invoke(p0: Composer, p1: Int) = sectionContent27(
        `$context`, `$item`, `$all`, `$alerts`, `$reviewNotice`, `$reviewError`, `$queueFeedback`,
        `$queueFeedbackIsError`, `$queueLastRefreshAt`, p0, p1
    )
}
