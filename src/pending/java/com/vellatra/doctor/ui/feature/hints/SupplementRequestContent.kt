/*
 * Wraps the state the supplement request body needs in an object that can be called with a
 * Composer and an Int. A call passes the captured values in constructor order, then the two call
 * arguments, to supplementRequestBody.
 */
package com.vellatra.doctor.ui.feature.hints

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsDomain
import kotlinx.coroutines.CoroutineScope

/**
 * The gaps list is captured once, when the object is built.
 */
class SupplementRequestContent(
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val encounterId: String,
    private val gaps: List<OpsDomain>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val supplementing: MutableState<Boolean>,
    private val taskError: MutableState<String?>
) : Function2<Composer, Int, Unit> {
    /**
     * The p1 and p2 arguments go through unchanged, after all the captured values.
     */
    override fun invoke(p1: Composer, p2: Int) = supplementRequestBody(
        scope,
        model,
        encounterId,
        gaps,
        busy,
        message,
        supplementing,
        taskError,
        p1,
        p2
    )
}
