package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.RecordDraft

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun postVisitSubmit(
    haptics: HapticFeedback,
    onOpenComplete: () -> Unit,
    vm: DoctorViewModel,
    encounter: Encounter,
    draft: MutableState<RecordDraft>,
    days: MutableIntState,
    tasks: MutableState<Set<Int>>,
    submitting: MutableState<Boolean>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
) {
  // Signing runs off the main thread; a null result means success.
  val s =
      withContext(Dispatchers.IO) {
        // The draft, days and tasks are read inside the IO block, so the values current when it
        // runs get signed.
        postVisitSignErr(vm, encounter, draft, days, tasks)
      }
  // This is cleared before branching, so it resets on both success and error.
  submitting.value = false
  if (s == null) {
    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
    // done is set before onOpenComplete runs, so the callback sees the finished state.
    done.value = true
    onOpenComplete()
  } else {
    error.value = s
  }
}
