/*
 * Bundles a projection's action inputs into a function object taking a ColumnScope receiver, a
 * Composer and change flags, and forwards all of them to projectionActions.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentProjection
import kotlinx.coroutines.CoroutineScope

/**
 * The scope field is a CoroutineScope for launching work, while the ColumnScope arrives at call
 * time as scopeArg, so the two must not be swapped.
 */
internal class ProjectionActionsLambda(private val projection: InstrumentProjection, private val title: String, private val onOpen: (String) -> Unit, private val enabled: Boolean, private val scope: CoroutineScope, private val model: DoctorViewModel, private val gapMessage: MutableState<String>, private val gapMessageTone: MutableState<PillTone>, private val encounterId: String) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * The three runtime arguments follow the nine captured values, matching projectionActions'
     * parameter order.
     */
    override fun invoke(scopeArg: ColumnScope, composer: Composer, changed: Int) = projectionActions(projection, title, onOpen, enabled, scope, model, gapMessage, gapMessageTone, encounterId, scopeArg, composer, changed)
}
