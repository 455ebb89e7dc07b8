package com.vellatra.doctor.data

class RemoteClinicalApi {
    /**
     * framework is the only field that may be null.
     */
    data class RemoteDiseasePlan(
        val overall: String,
        val patterns: String,
        val metrics: String,
        val primary: String,
        val secondary: String,
        val focus: String,
        val framework: ClinicalScheme?
    )

    data class RemoteDisease(
        val id: String,
        val name: String,
        val code: String,
        val planVersion: String,
        val status: String,
        val tier: String,
        val category: String,
        val summary: String,
        val evidenceMinSet: List<String>,
        val redFlags: List<String>,
        val surveillance: List<String>
    )

    /**
     * templateId and readAt have defaults, so callers may leave them out.
     */
    data class RemoteCareMessage(
        val messageId: String,
        val senderRole: String,
        val messageType: String,
        val templateId: String = "",
        val body: String,
        val createdAt: String,
        val readAt: String? = null
    )

    /**
     * unreadCount and lastMessageAt are stored as given, not computed from messages, so they can
     * disagree with the list; they default to 0 and null.
     */
    data class RemoteCareThread(
        val threadId: String,
        val encounterId: String,
        val subjectId: String,
        val unreadCount: Int = 0,
        val lastMessageAt: String? = null,
        val messages: List<RemoteCareMessage>
    )

}
