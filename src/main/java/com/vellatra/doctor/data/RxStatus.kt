/*
 * Enumerates four statuses, each paired with a fixed display label.
 */
package com.vellatra.doctor.data

enum class RxStatus(val label: String) {
  PENDING("待审方"),
  APPROVED("审方通过"),
  RETURNED("审方退回"),
  REJECTED("审方拒绝"),
}
