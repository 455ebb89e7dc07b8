/*
 * Draws one patient in a lazy list as a clickable card titled with the name, whose summary and
 * detail show the patient's latest encounter taken from the observed encounter list. The click
 * handler, a PatientClickAction, is remembered per patient and receives the encounter State itself
 * rather than a snapshot of its value.
 */
package com.vellatra.doctor.ui.feature.search

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.Patient

private class PatientItemContent(
    private val items: List<Patient>,
    private val trimmed: String,
    private val prefs: SharedPreferences,
    private val state: State<List<Encounter>>,
    private val onOpenPatient: (String) -> Unit,
    private val onOpenPatients: () -> Unit,
    private val recent: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading state.value here makes the card recompose whenever the encounter list changes;
        // this local shadows the items field.
        val items = state.value
        val latest = latestEncounter(items, item)
        // Keyed on the State object rather than its value, so encounter updates do not create a
        // new handler.
        val onPress =
            remember(trimmed, prefs, state, onOpenPatient, onOpenPatients, item) {
                PatientClickAction(
                    patient = item,
                    onOpenPatient = onOpenPatient,
                    onOpenPatients = onOpenPatients,
                    trimmed = trimmed,
                    prefs = prefs,
                    recent = recent,
                    state = state,
                )
            }
        SectionCard(
            modifier = Modifier.clickable(onClick = onPress),
            title = item.name,
            summary = PatientSummaryContent(patient = item, latest = latest),
            detail = PatientEncounterContent(latest = latest),
        )
    }
}
