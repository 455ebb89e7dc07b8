/*
 * Wraps a gap action click as a no-argument function object that holds its inputs and forwards
 * them to gapActionClick.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentGapAction
import kotlinx.coroutines.CoroutineScope

internal class GapActionClickLambda(private val scope: CoroutineScope, private val action: com.vellatra.doctor.data.InstrumentGapAction, private val model: DoctorViewModel, private val encounterId: String, private val due: String, private val message: MutableState<String>, private val tone: MutableState<PillTone>) : Function0<Unit> {
    /**
     * The due string is fixed when the object is built, not computed on each click as in
     * gapActionHandler.
     */
    override fun invoke() = gapActionClick(scope, action, model, encounterId, due, message, tone)
}
