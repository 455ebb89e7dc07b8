/*
 * Holds the view model, the encounter and the draft, days and task state, so that a later call
 * with no arguments runs postVisitLambda25 with them. The result comes back as an untyped Any?.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RecordDraft

internal class PostVisitLambda25(
    private val model: DoctorViewModel,
    private val encounter: Encounter,
    private val draft: MutableState<RecordDraft>,
    private val days: MutableState<Int>,
    private val tasks: MutableState<Set<Int>>,
) : Function0<Any?> {
  override operator fun invoke(): Any? =
      postVisitLambda25(model, encounter, draft, days, tasks)
}
