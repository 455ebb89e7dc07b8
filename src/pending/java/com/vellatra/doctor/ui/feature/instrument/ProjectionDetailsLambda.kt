/*
 * Holds a projection detail section's inputs and forwards them, plus the ColumnScope receiver,
 * Composer and change flags, to projectionDetails.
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
 * Takes the same kinds of values as ProjectionActionsLambda but in a different order, so
 * constructor calls must follow this list.
 */
internal class ProjectionDetailsLambda(private val title: String, private val onOpen: (String) -> Unit, private val projection: InstrumentProjection, private val enabled: Boolean, private val gapMessage: MutableState<String>, private val gapMessageTone: MutableState<PillTone>, private val scope: CoroutineScope, private val model: DoctorViewModel, private val encounterId: String) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * As in the actions wrapper, scope is the CoroutineScope and scopeArg the ColumnScope given at
     * call time.
     */
    override fun invoke(scopeArg: ColumnScope, composer: Composer, changed: Int) = projectionDetails(title, onOpen, projection, enabled, gapMessage, gapMessageTone, scope, model, encounterId, scopeArg, composer, changed)
}
