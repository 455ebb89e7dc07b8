/*
 * Wraps the points screen's coroutine scope, view model, encounter id and form state in an object
 * that can stand in for a (Composer, Int) -> Unit composable body, and each call forwards all of
 * it, with composer and changed, to pointsScreenBody.
 */
package com.vellatra.doctor.ui.feature.points

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.CoroutineScope

class PointsScreenLambda(
    val scope: CoroutineScope,
    val vm: DoctorViewModel,
    val encounterId: String,
    val taskTitle: MutableState<String>,
    val taskLabel: MutableState<String?>,
    val taskDue: MutableState<String>,
    val creating: MutableState<Boolean>,
    val message: MutableState<String>,
    val taskError: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    /**
     * The caller supplies composer and changed, and they are passed through unaltered.
     */
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        pointsScreenBody(
            scope,
            vm,
            encounterId,
            taskTitle,
            taskLabel,
            taskDue,
            creating,
            message,
            taskError,
            composer,
            changed,
        )
    }
}
