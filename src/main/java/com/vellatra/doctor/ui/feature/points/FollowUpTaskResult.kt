/*
 * Submits a follow-up task from the points form state and returns the view model's result.
 */
package com.vellatra.doctor.ui.feature.points

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * Trims the title and due date; a null label appears as the text null.
 */
internal fun followUpTaskResult(
    vm: DoctorViewModel,
    encounterId: String,
    taskTitle: MutableState<String>,
    taskLabel: MutableState<String?>,
    taskDue: MutableState<String>,
): String? =
    vm.createFollowUpTask(
        encounterId,
        taskTitle.value.trim(),
        "诊疗要点 · ${taskLabel.value}",
        taskDue.value.trim(),
    )
