/*
 * Marks the given method task done through the view model; the flag passed is always true.
 */
package com.vellatra.doctor.ui.feature.instrument

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.InstrumentMethodTask

internal fun toggleTaskError(vm: DoctorViewModel, task: InstrumentMethodTask) = vm.setFollowUpTaskDone(task.taskId, true)
