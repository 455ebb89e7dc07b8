/*
 * Wraps the state the follow-up task body needs in an object that can be called with a Composer
 * and an Int. A call passes every captured value, in constructor order, and then the two call
 * arguments to followUpTaskBody.
 */
package com.vellatra.doctor.ui.feature.hints

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The state fields are shared MutableState objects, so writes through them reach every holder of
 * those objects.
 */
class FollowUpTaskContent(
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val encounterId: String,
    private val taskMethod: MutableState<String>,
    private val taskDue: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val taskTitle: MutableState<String?>,
    private val taskError: MutableState<String?>
) : Function2<Composer, Int, Unit> {
    /**
     * The p1 and p2 arguments are passed on unchanged as the last two arguments.
     */
    override fun invoke(p1: Composer, p2: Int) = followUpTaskBody(
        scope,
        model,
        encounterId,
        taskMethod,
        taskDue,
        busy,
        message,
        taskTitle,
        taskError,
        p1,
        p2
    )
}
