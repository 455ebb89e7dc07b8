/*
 * Wraps transcriptSectionContent as a three-argument function with the same shape as composable
 * ColumnScope content. The shape is scope, composer and change flags. The wrapper captures the
 * list, state holders, text, encounter, model and snapshot at construction time.
 */
package com.vellatra.doctor.ui.feature.transcript

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.LiveSessionSnapshot

/**
 * Section content that forwards the captured transcript screen state to [transcriptSectionContent].
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal class TranscriptSectionContent(
  private val items: List<*>,
  private val sessionState: State<*>,
  private val text: String,
  private val encounter: Encounter?,
  private val model: DoctorViewModel,
  private val snapshot: LiveSessionSnapshot,
  private val selectedIndex: MutableIntState,
  private val pending: MutableState<*>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
  override fun invoke(
    scope: ColumnScope,
    composer: Composer?,
    changed: Int,
  ) {
    // The eight captured values go first, and scope, composer and changed follow unaltered.
    // Composition bookkeeping is therefore left entirely to transcriptSectionContent.
    transcriptSectionContent(items, sessionState, text, encounter, model, snapshot, selectedIndex,
        pending, scope, composer, changed)
  }
}
