/*
 * Binds ten captured values, including two lists, the encounter, view model, scope, callbacks, an
 * int counter and two states, to a function taking a column scope, composer and change flags.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

class ClinicScreenLambda29(val items: List<Any?>, val extra: List<Any?>, val encounter: Encounter, val model: DoctorViewModel, val scope: CoroutineScope, val onSelect: Function1<Any?, Unit>, val counter: MutableIntState, val onChange: Function1<Any?, Unit>, val state: MutableState<Any?>, val otherState: MutableState<Any?>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Captured values go first and the call arguments last, thirteen parameters in all.
        clinicScreenAction29(items, extra, encounter, model, scope, onSelect, counter, onChange, state, otherState, columnScope, composer, changed)
        return
    }
}
