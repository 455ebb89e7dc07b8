package com.vellatra.doctor.data

object RxStatusContract {
  fun fromServer(raw: String?): CanonicalRxReviewStatus = CanonicalRxReviewStatus.fromWire(raw)

  fun toDoctorStatus(status: CanonicalRxReviewStatus): RxStatus =
    when (status) {
      // Unknown collapses to PENDING, so an unrecognised server status shows as pending instead of
      // failing.
      CanonicalRxReviewStatus.Pending, CanonicalRxReviewStatus.Unknown -> RxStatus.PENDING
      CanonicalRxReviewStatus.Approved -> RxStatus.APPROVED
      CanonicalRxReviewStatus.Returned -> RxStatus.RETURNED
      CanonicalRxReviewStatus.Rejected -> RxStatus.REJECTED
    }

  fun doctorLabel(raw: String?): String = fromServer(raw).doctorLabel

  fun doctorLabelOf(status: RxStatus): String =
    when (status) {
      RxStatus.PENDING -> CanonicalRxReviewStatus.Pending.doctorLabel
      RxStatus.APPROVED -> CanonicalRxReviewStatus.Approved.doctorLabel
      RxStatus.RETURNED -> CanonicalRxReviewStatus.Returned.doctorLabel
      RxStatus.REJECTED -> CanonicalRxReviewStatus.Rejected.doctorLabel
    }

  fun toWire(status: RxStatus): String =
    when (status) {
      RxStatus.PENDING -> CanonicalRxReviewStatus.Pending.wire
      RxStatus.APPROVED -> CanonicalRxReviewStatus.Approved.wire
      RxStatus.RETURNED -> CanonicalRxReviewStatus.Returned.wire
      RxStatus.REJECTED -> CanonicalRxReviewStatus.Rejected.wire
    }
}
