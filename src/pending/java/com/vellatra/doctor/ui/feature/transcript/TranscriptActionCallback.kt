/*
 * Wraps a call to onTranscriptAction as a no-argument function, so the call can be passed wherever
 * a () -> Unit is expected. All eight values are captured at construction and forwarded in the
 * same order.
 */
package com.vellatra.doctor.ui.feature.transcript

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.LiveSessionSnapshot

/**
 * Callback that forwards the captured transcript screen state to [onTranscriptAction].
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal class TranscriptActionCallback(
  private val encounter: Encounter?,
  private val model: DoctorViewModel,
  private val text: String,
  private val snapshot: LiveSessionSnapshot,
  private val sessionState: State<*>,
  private val label: String,
  private val selectedIndex: MutableIntState,
  private val pending: MutableState<*>,
) : Function0<Unit> {
  /**
   * The state holders are passed as objects, not their values, so onTranscriptAction sees their
   * contents as of each invoke.
   */
  override fun invoke() {
    onTranscriptAction(encounter, model, text, snapshot, sessionState, label, selectedIndex,
        pending)
  }
}
