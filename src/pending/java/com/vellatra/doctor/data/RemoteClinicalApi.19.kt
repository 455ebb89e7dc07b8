package com.vellatra.doctor.data

// Nested remote data holder types of RemoteClinicalApi
// (RemoteMe, RemoteMessageTemplate, RemoteMetric, RemoteMetricPoint and RemoteOutcome).
class RemoteClinicalApi {
    data class RemoteMessageTemplate(val templateId: String, val role: String, val category: String, val title: String, val body: String)
    data class RemoteOutcome(val encounterId: String, val subjectId: String, val outcomeScore: Int, val outcomeNote: String, val adverseReaction: Boolean, val adverseDetail: String, val redFlag: Boolean, val reportedAt: String)
    data class RemoteMe(val name: String, val org: String, val role: String, val dept: String, val title: String, val certNo: String)
    /**
     * The reading stays a String and quality may be null; nothing here parses it.
     */
    data class RemoteMetricPoint(val at: String, val value: String, val quality: String?)
    /**
     * unitCode and latestAt may be null; count is a separate field, and nothing here ties it to
     * points.size.
     */
    data class RemoteMetric(val metric: String, val unitCode: String?, val vendorDerived: Boolean, val latestAt: String?, val count: Int, val points: List<RemoteMetricPoint>)

}
