package com.vellatra.doctor.data

// Nested data records that carry remote exam results, follow-up tasks,
// formula sources and hospital reports.
class RemoteClinicalApi {
    /**
     * value is held as text for every domain, and available is a separate flag beside it.
     */
    data class RemoteExamHdeb(
        val domain: String,
        val label: String,
        val value: String,
        val available: Boolean,
    )

    /**
     * Every field after done has a default, so a task built from only the required fields gets
     * version 1, null doneAt, outcomeScore and reportedAt, and both flags false.
     */
    data class RemoteFollowUpTask(
        val id: String,
        val encounterId: String,
        val subjectId: String,
        val subjectName: String?,
        val title: String,
        val method: String,
        val dueDate: String,
        val done: Boolean,
        val version: Int = 1,
        val doneAt: String? = null,
        val outcomeScore: Int? = null,
        val redFlag: Boolean = false,
        val adverseReaction: Boolean = false,
        val reportedAt: String? = null,
    )

    data class RemoteFormulaSource(
        val formulaId: String,
        val name: String,
        val source: String,
        val compiler: String,
        val authorizationScope: String,
        val usageBoundary: String,
        val usableForPrescription: Boolean,
    )

    data class RemoteHospitalReport(
        val reportId: String,
        val orgId: String,
        val title: String,
        val reportType: String,
        val reportedAt: String,
        val physician: String,
    )
}
