package com.vellatra.doctor.data

import org.json.JSONObject

class RemoteClinicalApi {
    data class LoginResult(
        val token: String,
        val doctorId: String,
        val name: String,
        val phone: String,
        val org: String,
        val role: String,
        val certNo: String,
    )

    /**
     * Subclasses IllegalStateException, so handlers catching that type also catch this one.
     */
    class FeatureUnavailableException(message: String) : IllegalStateException(message)

    data class RemoteBinding(
        val vendor: String,
        val model: String,
        val serialNo: String,
        val firmware: String?,
        val sdkVersion: String?,
        val boundAt: String,
    )

    /**
     * size is an Int, so it tops out at 2,147,483,647.
     */
    data class RemoteAttachment(
        val id: String,
        val encounterId: String,
        val name: String,
        val mime: String,
        val size: Int,
        val createdAt: String,
    )

    data class RemoteAdvice(
        val adviceId: String,
        val encounterId: String,
        val subjectId: String,
        val summary: String,
        val body: String,
        val createdAt: String,
        val ackAt: String?,
    )

    /**
     * JSONObject does not override equals, so two snapshots compare equal only when they share the
     * same raw instance.
     */
    data class OpsSnapshot(
        val raw: JSONObject,
        val bundle: OpsBundle,
    )

    data class PlanChangeItem(
        val item: String,
        val action: String,
        val before: String,
        val after: String,
        val reason: String,
    )
}
