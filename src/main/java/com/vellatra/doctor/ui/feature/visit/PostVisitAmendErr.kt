/*
 * Unwraps the current draft and amend reason from their Compose state holders and hands them, with
 * the existing record's id, to the view model's amend call.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.VisitRecord

internal fun postVisitAmendErr(
    vm: DoctorViewModel,
    existing: VisitRecord,
    draft: MutableState<RecordDraft>,
    amendReason: MutableState<String>,
): String? = vm.amendRecord(existing.id, draft.value, amendReason.value)
