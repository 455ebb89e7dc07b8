/*
 * Wraps the captured encounter, coroutine scope, two states, callback and view model as a
 * no-argument function, so a caller that only calls invoke can run clinicScreenAction17 later.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

class ClinicScreenLambda17(val encounter: Encounter, val scope: CoroutineScope, val state: MutableState<Any?>, val callback: Function1<Any?, Unit>, val model: DoctorViewModel, val otherState: MutableState<Any?>) : Function0<Unit> {
    override fun invoke() {
        clinicScreenAction17(encounter, scope, state, callback, model, otherState)
        return
    }
}
