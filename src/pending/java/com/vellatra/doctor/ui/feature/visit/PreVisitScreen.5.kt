/*
 * Starts the pre-visit save only when it is allowed: the helper checks the shared saving flag and
 * the complaint and note text, then launches preVisitSaveAction in the caller's coroutine scope.
 * MutableState objects carry the saving flag, field text, error message and done flag between the
 * caller and the save action.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.TcmSynonyms
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Saves only when no save is running and at least one of the two fields has text.
private fun submitIfFilled(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    complaintState: MutableState<String>,
    noteState: MutableState<String>,
    model: DoctorViewModel,
    encounter: Encounter,
    errorState: MutableState<String>,
    doneState: MutableState<Boolean>,
) {
    // Text in either field is enough, but whitespace-only text counts as empty, so two fields
    // holding only spaces save nothing.
    if (!isSaving(savingState) && (complaintText(complaintState).isNotBlank() || noteText(noteState).isNotBlank())) {
        // The flag is set before launching, so a repeated call made before the coroutine runs sees
        // it and returns; nothing here clears it.
        setSaving(savingState, true)
        // The save runs in the caller's scope and this function returns without waiting; the save
        // action receives the saving flag along with the other states.
        scope.launch { preVisitSaveAction(model, encounter, complaintState, noteState, errorState, doneState, savingState) }
    }
}
