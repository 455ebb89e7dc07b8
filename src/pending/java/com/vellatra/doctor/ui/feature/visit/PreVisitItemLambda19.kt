/*
 * Captures an encounter, its callbacks, a coroutine scope, the view model and the care-thread list
 * state, then runs preVisitItem19 for a lazy list item each time it is invoked.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

class PreVisitItemLambda19(
    val encounter: Encounter,
    val onOpen: Function0<Unit>,
    val onSave: Function0<Unit>,
    val onCancel: Function0<Unit>,
    val onSelect: Function1<Any?, Unit>,
    val onRefresh: Function0<Unit>,
    val scope: CoroutineScope,
    val model: DoctorViewModel,
    val state: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer?,
        changed: Int,
    ) {
        // The item scope comes after the captured values and before the composer and changed
        // value, matching the order preVisitItem19 takes.
        preVisitItem19(encounter, onOpen, onSave, onCancel, onSelect, onRefresh, scope, model, state, itemScope, composer, changed)
    }
}
