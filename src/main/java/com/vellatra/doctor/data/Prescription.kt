package com.vellatra.doctor.data

/** 处方。 */
data class Prescription(
    val id: String,
    val patientId: String,
    val patientName: String,
    val encounterId: String,
    val doctorName: String,
    val signedAt: String,
    val amountFen: Int,
    val doses: Int,
    val status: RxStatus,
    val items: List<RxLine>,
    val reviewNote: String? = null,
)
