package com.vellatra.doctor.data

/**
 * Each instance creates its own AuthedHttpClient unless one is passed in.
 */
class RemoteClinicalApi(
    private val http: AuthedHttpClient = AuthedHttpClient(),
) {
    /**
     * Only subjectId has a default, so callers may omit it and it stays null; subjectName must
     * always be passed, even as null.
     */
    data class RemoteRx(
        val id: String,
        val encounterId: String,
        val subjectId: String? = null,
        val subjectName: String?,
        val doctorName: String,
        val amountFen: Int,
        val doses: Int,
        val status: String,
        val reviewStatus: String,
        val items: List<RemoteRxItem>,
        val reviewNote: String?,
        val issuedAt: String,
    )

    data class RemoteRxItem(
        val name: String,
        val processing: String,
        val dose: String,
        val usage: String,
        val amountFen: Int,
    )

    data class RemoteRxOrder(
        val id: String,
        val prescriptionId: String,
        val subjectId: String,
        val addressText: String,
        val status: String,
        val note: String?,
        val createdAt: String,
        val updatedAt: String,
    )

}
