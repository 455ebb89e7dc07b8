/*
 * Submits an encounter's care-plan tasks from a coroutine and puts the view model's reply into a
 * shared message state.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.TemplateChipRow
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The task list is typed as List<*> and passed to submitCarePlan unchanged. If the caller's scope
 * is cancelled before the call returns, resultState keeps its earlier value.
 */
private fun launchCarePlanSubmit(
    scope: CoroutineScope,
    model: DoctorViewModel,
    encounter: Encounter,
    carePlanTasks: List<*>,
    resultState: MutableState<String?>,
) {
    scope.launch {
        // The result is written only once submitCarePlan returns and replaces any earlier message;
        // a null result clears it.
        resultState.value = model.submitCarePlan(encounter, carePlanTasks)
    }
}
