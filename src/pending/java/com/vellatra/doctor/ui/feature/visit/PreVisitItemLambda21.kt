/*
 * Captures an expanded flag, an encounter, a dismiss callback, a coroutine scope, the view model
 * and six further mutable states, replaying them into preVisitItem21 whenever a lazy list item is
 * invoked.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import kotlinx.coroutines.CoroutineScope

class PreVisitItemLambda21(
    val expanded: MutableState<Boolean>,
    val encounter: Encounter,
    val onDismiss: Function0<Unit>,
    val scope: CoroutineScope,
    val model: DoctorViewModel,
    val noteState: MutableState<String>,
    val planState: MutableState<String>,
    val followUpState: MutableState<Boolean>,
    val medState: MutableState<String>,
    val dateState: MutableState<String>,
    val flagState: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer?,
        changed: Int,
    ) {
        // The item scope, composer and changed value are appended after the captured fields, in
        // that order, to match preVisitItem21.
        preVisitItem21(expanded, encounter, onDismiss, scope, model, noteState, planState, followUpState, medState, dateState, flagState, itemScope, composer, changed)
    }
}
