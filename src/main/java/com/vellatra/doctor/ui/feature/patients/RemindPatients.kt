/*
 * Sends one fixed care message per target, tied to the patient id and the id of that summary's
 * latest encounter. The results are tallied into shared counters that the caller reads after run
 * returns.
 */
package com.vellatra.doctor.ui.feature.patients

import com.vellatra.doctor.core.session.DoctorViewModel

import kotlin.jvm.internal.Ref

private class RemindPatients(
  private val targets: List<PatientSummary>,
  private val vm: DoctorViewModel,
  private val ok: Ref.IntRef,
  private val fail: Ref.IntRef,
) {
  // A send that returns null counts as delivered.
  public fun run() {
    for (summary in targets) {
      if (vm.sendCareMessage(summary.latest.patient.id, summary.latest.id, "随访提醒：请按计划记录症状与用药；如有不适请及时回复，具体调整以复诊为准。")
            == null) {
        // The counters are shared Ref objects, so increments made here show in the caller's
        // totals. A list of three targets with one non-null result leaves ok raised by 2 and fail
        // by 1.
        ok.element++
      } else {
        fail.element++
      }
    }
  }
}
