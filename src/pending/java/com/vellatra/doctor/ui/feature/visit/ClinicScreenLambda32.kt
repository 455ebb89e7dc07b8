/*
 * Stores eight captured values, without the extra list or encounter, and passes them through with
 * each column scope, composer and change flags it is invoked with.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.CoroutineScope

class ClinicScreenLambda32(val items: List<Any?>, val counter: MutableIntState, val onSelect: Function1<Any?, Unit>, val model: DoctorViewModel, val scope: CoroutineScope, val onChange: Function1<Any?, Unit>, val state: MutableState<Any?>, val otherState: MutableState<Any?>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        // Arguments follow constructor order, with the column scope, composer and flags appended
        // last.
        clinicScreenAction32(items, counter, onSelect, model, scope, onChange, state, otherState, columnScope, composer, changed)
        return
    }
}
