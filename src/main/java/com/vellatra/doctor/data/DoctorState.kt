/*
 * Holds one snapshot of the doctor app's data: the session, clinical and ops lists, consent and
 * capture maps keyed by encounter id, and busy and error flags. Every field has a default, so an
 * empty state needs no arguments and later states come from copy. The counts and lookups below
 * read the stored fields on each call, so they always match them.
 */
package com.vellatra.doctor.data

/**
 * Data class equality compares every field, so two states are equal only when all lists, maps and
 * flags match.
 */
data class DoctorState(
    val session: DoctorSession? = null,
    val compliance: RemoteClinicalApi.ComplianceFlags = RemoteClinicalApi.ComplianceFlags(),
    val encounters: List<Encounter> = emptyList(),
    val records: List<VisitRecord> = emptyList(),
    val prescriptions: List<Prescription> = emptyList(),
    val followUps: List<FollowUp> = emptyList(),
    val reviewQueue: List<Prescription> = emptyList(),
    val pharmacyOrders: List<PharmacyOrder> = emptyList(),
    val sharedPatient: RemoteClinicalApi.SharedPatient? = null,
    val sharedLoading: Boolean = false,
    val sharedError: String? = null,
    val knowledge: List<KnowledgeItem> = emptyList(),
    val consents: Map<String, List<ConsentItem>> = emptyMap(),
    val captures: Map<String, CaptureSession> = emptyMap(),
    val agentRuns: List<AgentRun> = emptyList(),
    val consults: List<ConsultCase> = emptyList(),
    val audits: List<AuditEvent> = emptyList(),
    val privacyViews: List<PrivacyView> = emptyList(),
    val trends: Map<String, List<TrendPoint>> = emptyMap(),
    val pricingQueue: List<Prescription> = emptyList(),
    val settings: DoctorSettings = DoctorSettings(),
    val busy: Boolean = false,
    val error: String? = null,
    // The last failed action's message, for screens that report an action outside its result.
    val actionError: String? = null,
    val opsProfiles: List<OpsProfile> = emptyList(),
    val opsOverview: OpsOverview? = null,
    val opsCachedAt: String? = null,
    val opsNetwork: List<CareNode> = emptyList(),
    val opsSelection: List<SelectionItem> = emptyList(),
    val opsPackages: List<OpsPackage> = emptyList(),
    val opsDevices: List<AiDevice> = emptyList(),
    val opsDeviceQuality: List<OpsDeviceQuality> = emptyList(),
    val rwdInsights: List<RwdInsight> = emptyList(),
    val rwdPatterns: List<RwdPattern> = emptyList(),
    // Health-instrument projections with their per-key loading flags and error messages.
    val instrumentProjections: Map<String, InstrumentProjection> = emptyMap(),
    val instrumentLoading: Set<String> = emptySet(),
    val instrumentErrors: Map<String, String> = emptyMap(),
) {
    // Counts encounters whose status is WAITING; for WAITING, WAITING, IN_CONSULT this gives 2 and
    // the next count gives 1.
    val pendingCount: Int get() = encounters.count { it.status == EncounterStatus.WAITING }
    val consultingCount: Int get() = encounters.count { it.status == EncounterStatus.IN_CONSULT }
    // Distinct encounters that have at least one signed record.
    val signedCount: Int get() = records.filter { it.status == RecordStatus.SIGNED }.distinctBy { it.encounterId }.size

    // A stored entry is returned as is, even an empty list; only a missing key yields a new
    // default list with one item per ConsentPurpose value, its second argument taken from that
    // purpose's required.
    fun consentsFor(encounterId: String): List<ConsentItem> =
        consents[encounterId] ?: ConsentPurpose.values().map { ConsentItem(it, it.required) }

    // Follow-up tasks not yet done, across every follow-up; recomputed on each read.
    val patientPlans: List<FollowUpTask> get() = followUps.flatMap { it.tasks }.filterNot { it.done }

    // Unlike consentsFor, gives null instead of a default when the encounter has no capture
    // session.
    fun captureFor(encounterId: String): CaptureSession? = captures[encounterId]
}
