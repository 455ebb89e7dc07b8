/*
 * Turns raw server status text into a canonical status, then folds that into the smaller
 * doctor-side EncounterStatus set.
 */
package com.vellatra.doctor.data

object EncounterStatusContract {
    fun fromServer(raw: String?): CanonicalEncounterStatus = CanonicalEncounterStatus.fromWire(raw)

    fun toDoctorStatus(status: CanonicalEncounterStatus): EncounterStatus =
        when (status) {
            CanonicalEncounterStatus.Submitted -> EncounterStatus.WAITING
            CanonicalEncounterStatus.Accepted -> EncounterStatus.IN_CONSULT
            // Signed, FollowUp and Closed all map to COMPLETED, so that distinction is lost here.
            CanonicalEncounterStatus.Signed,
            CanonicalEncounterStatus.FollowUp,
            CanonicalEncounterStatus.Closed,
            -> EncounterStatus.COMPLETED
            CanonicalEncounterStatus.Referred -> EncounterStatus.REFERRED
            CanonicalEncounterStatus.Cancelled -> EncounterStatus.CANCELLED
            CanonicalEncounterStatus.Unknown -> EncounterStatus.UNKNOWN
        }

    fun doctorLabel(raw: String?): String = fromServer(raw).doctorLabel
}
