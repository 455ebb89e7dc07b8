/*
 * Captures a plain draft value, an enabled flag, the view model, a title, a done callback and the
 * saving state, so that a call with no arguments runs postVisitLambda99 with them.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordDraft

internal class PostVisitLambda99(
    private val draft: RecordDraft,
    private val enabled: Boolean,
    private val model: DoctorViewModel,
    private val title: String,
    private val onDone: () -> Unit,
    private val saving: MutableState<Boolean>,
) : Function0<Unit> {
  override operator fun invoke() {
    postVisitLambda99(draft, enabled, model, title, onDone, saving)
  }
}
