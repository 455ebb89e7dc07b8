/*
 * Holds the doctor-side demo state in two places: in-memory StateFlow lists of refill requests,
 * critical flags, lost-contact risks, advice receipts and one pending export draft, and a
 * SecurePrefs store for acknowledgements, migration strategies, org approval records, escalation
 * marks, read times and counters. Each action function checks its input and returns an error text,
 * or null on success. On success it rewrites the matching row with copy inside update, then calls
 * bumpMetric. Advice receipts come in through pullServerAdvicesIntoReceipts and
 * mergeServerAdvices, and hydrateAdviceReceipts reconciles them with the read times kept in prefs.
 * Refill rows exist only after loadOpenAsDoctorList has copied them in from the patient-side
 * "open_requests" entry, so it must run before decideRefill can find them.
 */
package com.vellatra.doctor.data

import android.content.Context

import com.vellatra.doctor.core.security.SecurePrefs
import com.vellatra.doctor.core.session.DoctorViewModel

import org.json.JSONArray

import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Doctor side P1 local stores. */
object P1DemoStores {

    /**
     * Name of the single prefs store. The ack_, migrate_, org_approval_, advice_, metric_ and
     * open_requests keys all share it, so their prefixes must stay distinct.
     */
    private const val PREFS = "doctor_p1_demo"
    /**
     * Minute-precision format used both to write every timestamp here and to parse signedAt in
     * isAdviceOverdue. A stored string in any other shape fails that parse and is treated as not
     * overdue.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /**
     * decideRefill moves PENDING to APPROVED or REJECTED, and loadOpenAsDoctorList reports only
     * PENDING rows as open.
     */
    enum class RefillStatus { PENDING, APPROVED, REJECTED }
    /**
     * NONE is the starting value, and actOnCritical refuses it as a chosen action.
     */
    enum class CriticalAction { NONE, CONFIRMED, REFERRED, PAUSED }
    /**
     * OPEN is the starting value, and actOnLostContact refuses it as a target status.
     */
    enum class LostContactStatus { OPEN, CONTACTED, HANDED_OPC, WATCHING }
    /** Active-case migration strategy: keep snapshot / evaluate at next visit / flag for MD review. */
    enum class ActiveCaseMigrateStrategy(val id: String, val label: String) {
        /**
         * Prefs store the id, and lookups match on id, so changing an id makes saved choices
         * resolve to null.
         */
        KEEP_SNAPSHOT("keep_snapshot", "保持旧标准快照"),
        NEXT_VISIT("next_visit", "下次复诊时评估迁移"),
        CLINICAL_REVIEW("clinical_review", "标记需医务审核"),
    }

    /** Local record of the org approval status for a standard change (no real push). */
    enum class OrgApprovalStatus(val id: String, val label: String) {
        /**
         * Besides being the default, NONE is what orgApprovalStatus returns for a missing or
         * unrecognised stored id.
         */
        NONE("none", "未提交"),
        SUBMITTED("submitted", "已提交（本机待审）"),
        RETURNED("returned", "退回补材料（本机记录）"),
    }

    /**
     * A null ackAt means unread; isAdviceOverdue and escalateOverdueAdvice both rely on that.
     */
    data class AdviceReceipt(
        val adviceId: String,
        val patientName: String,
        val encounterId: String,
        val signedAt: String,
        val summary: String,
        val ackAt: String? = null,
        val subjectId: String = "",
        /** false once the read state is confirmed by the server */
        val localOnly: Boolean = true,
    )

    /** Active patient + pathway label for migration. */
    data class DemoActiveCase(
        val patientId: String,
        val patientName: String,
        val pathwayLabel: String,
        val stageLabel: String,
    )

    data class QcChecklistItem(val key: String, val label: String, val ok: Boolean, val note: String)

    /**
     * Built one per signed record by weeklyQcSamples, which leaves the checklist empty.
     */
    data class QcSample(
        val recordId: String,
        val patientName: String,
        val encounterId: String,
        val signedAt: String,
        val version: Int,
        val checklist: List<QcChecklistItem>,
    )

    /**
     * decisionReason and decidedAt stay null until decideRefill sets them together with the
     * status.
     */
    data class RefillRequest(
        val id: String,
        val patientName: String,
        val encounterId: String,
        val rxId: String,
        val reason: String,
        val requestedAt: String,
        val status: RefillStatus = RefillStatus.PENDING,
        val decisionReason: String? = null,
        val decidedAt: String? = null,
    )

    /**
     * actOnCritical sets action and note together, always with a non-blank note.
     */
    data class CriticalFlag(
        val id: String,
        val patientName: String,
        val encounterId: String,
        val signal: String,
        val source: String,
        val raisedAt: String,
        val action: CriticalAction = CriticalAction.NONE,
        val note: String? = null,
    )

    /**
     * migratePolicy drives two checks. "new_only" makes affectsActiveCases false,
     * "forced_with_ack" makes requiresOrgApproval true, and any other value such as "opt_in"
     * affects active cases without needing approval.
     */
    data class StandardAckItem(
        val id: String,
        val kind: String,
        val title: String,
        val versionLabel: String,
        val migratePolicy: String,
        val publishedAt: String,
        val ackRequired: Boolean,
    )

    /** Published standard updates that need doctor acknowledgement. */
    private val catalogStandards = listOf(
        StandardAckItem("std-pathway-cond502-v2", "Pathway", "cond-502 糖代谢路径门槛", "pathway@2.1", "opt_in", "2026-11-08", true),
        StandardAckItem("std-theory-3451-v3", "TheoryModel", "神分三层 × 五法任务模板", "theory@3.0", "new_only", "2026-11-09", true),
        StandardAckItem("std-pharma-wl-v1", "PharmaWhitelist", "名企药品引用白名单", "pharma_wl@1.2", "forced_with_ack", "2026-11-10", true),
    )

    /**
     * Starts empty in each process and is filled by loadOpenAsDoctorList. All writes go through
     * update, which retries the change against the latest list so concurrent edits are not lost.
     */
    private val _refills = MutableStateFlow<List<RefillRequest>>(emptyList())
    val refills: StateFlow<List<RefillRequest>> = _refills.asStateFlow()

    /**
     * Changed only by actOnCritical, which rewrites one flag in place.
     */
    private val _critical = MutableStateFlow<List<CriticalFlag>>(emptyList())
    val criticalFlags: StateFlow<List<CriticalFlag>> = _critical.asStateFlow()

    /**
     * Changed only by actOnLostContact, which rewrites one risk in place.
     */
    private val _lostContact = MutableStateFlow<List<LostContactRisk>>(emptyList())
    val lostContactRisks: StateFlow<List<LostContactRisk>> = _lostContact.asStateFlow()

    /**
     * Rows are added by mergeServerAdvices; their read times are then reconciled with prefs by
     * hydrateAdviceReceipts.
     */
    private val _adviceReceipts = MutableStateFlow<List<AdviceReceipt>>(emptyList())
    val adviceReceipts: StateFlow<List<AdviceReceipt>> = _adviceReceipts.asStateFlow()

    /**
     * Opened with the application context, so no Activity passed in is handed to the store.
     */
    private fun prefs(context: Context) =
        SecurePrefs.open(context.applicationContext, PREFS)

    fun pendingStandards(context: Context): List<StandardAckItem> {
        /**
         * Each catalog item counts as pending until its ack flag is true. The flag defaults to
         * false, so on a fresh store all three catalog items are pending.
         */
        val p = prefs(context)
        /**
         * Uses the same key and default as acknowledgedStandards, so the two lists always split
         * the catalog with no overlap.
         */
        return catalogStandards.filter { !p.getBoolean("ack_${it.id}", false) }
    }

    fun acknowledgedStandards(context: Context): List<StandardAckItem> {
        val p = prefs(context)
        return catalogStandards.filter { p.getBoolean("ack_${it.id}", false) }
    }

    /**
     * Writes the flag and its time in one edit. A repeated ack overwrites the time and bumps the
     * counter again.
     */
    fun ackStandard(context: Context, id: String) {
        prefs(context).edit()
            .putBoolean("ack_$id", true)
            .putString("ack_at_$id", LocalDateTime.now().format(timeFmt))
            .apply()
        bumpMetric(context, "standard_ack")
    }

    /**
     * Null until ackStandard has run for this id.
     */
    fun ackAt(context: Context, id: String): String? =
        prefs(context).getString("ack_at_$id", null)

    /** True if the standard also applies to in-progress cases. */
    fun affectsActiveCases(item: StandardAckItem): Boolean =
        when (item.migratePolicy) {
            "new_only" -> false
            else -> true
        }

    fun demoActiveCasesForMigrate(): List<DemoActiveCase> = emptyList()

    /**
     * Org-wide default for one standard; patientMigrateStrategy falls back to it when a patient
     * has no override.
     */
    fun saveActiveCaseMigrateStrategy(context: Context, standardId: String, strategy: ActiveCaseMigrateStrategy) {
        prefs(context).edit()
            .putString("migrate_$standardId", strategy.id)
            .putString("migrate_at_$standardId", LocalDateTime.now().format(timeFmt))
            .apply()
        bumpMetric(context, "standard_migrate_strategy")
    }

    /** Per-patient migration strategy override. */
    fun savePatientMigrateStrategy(context: Context, standardId: String, patientId: String, strategy: ActiveCaseMigrateStrategy) {
        // The key joins the standard id and patient id, e.g. standard "s1" and patient "p9" give
        // "migrate_s1_p9", kept apart from the org default key "migrate_s1".
        prefs(context).edit()
            .putString("migrate_${standardId}_$patientId", strategy.id)
            .putString("migrate_at_${standardId}_$patientId", LocalDateTime.now().format(timeFmt))
            .apply()
        bumpMetric(context, "standard_migrate_patient")
    }

    /** Effective strategy for a patient: per-patient override > org default > null (unset). */
    fun patientMigrateStrategy(context: Context, standardId: String, patientId: String): ActiveCaseMigrateStrategy? {
        val p = prefs(context)
        // With no override stored, the org default is returned, which may itself be null.
        val raw = p.getString("migrate_${standardId}_$patientId", null)
            ?: return activeCaseMigrateStrategy(context, standardId)
        // An override stored with an unrecognised id yields null here rather than falling back to
        // the org default.
        return ActiveCaseMigrateStrategy.entries.find { it.id == raw }
    }

    fun activeCaseMigrateStrategy(context: Context, standardId: String): ActiveCaseMigrateStrategy? {
        // Null both when nothing is stored and when the stored id matches no entry.
        val raw = prefs(context).getString("migrate_$standardId", null) ?: return null
        return ActiveCaseMigrateStrategy.entries.find { it.id == raw }
    }

    /**
     * Records an org approval request for a standard change locally.
     * Does not push to a real approval API; does not alter signed records.
     */
    fun submitOrgApproval(context: Context, standardId: String, note: String): String {
        // One timestamp is taken so the status and its time are written as a pair.
        val at = LocalDateTime.now().format(timeFmt)
        prefs(context).edit()
            .putString("org_approval_$standardId", OrgApprovalStatus.SUBMITTED.id)
            .putString("org_approval_at_$standardId", at)
            .putString("org_approval_note_$standardId", note.trim().ifBlank { "申请机构审阅迁移影响面" })
            .apply()
        bumpMetric(context, "org_approval_submit")
        // Returned whenever the call runs; there is no failure path that yields a different
        // message.
        return "已提交机构审批工单（仅本机记录 · 未接真实审批推送 · 不改已签医案）"
    }

    fun orgApprovalStatus(context: Context, standardId: String): OrgApprovalStatus {
        val raw = prefs(context).getString("org_approval_$standardId", null)
            ?: return OrgApprovalStatus.NONE
        // Unrecognised ids map to NONE, so callers never see a null status.
        return OrgApprovalStatus.entries.find { it.id == raw } ?: OrgApprovalStatus.NONE
    }

    fun orgApprovalAt(context: Context, standardId: String): String? =
        prefs(context).getString("org_approval_at_$standardId", null)

    /** Whether this standard change requires org approval when affecting existing customers. */
    fun requiresOrgApproval(item: StandardAckItem): Boolean =
        item.migratePolicy == "forced_with_ack"

    /**
     * Returns error text for the UI, or null on success. A blank reason is rejected before
     * anything changes.
     */
    fun decideRefill(context: Context, id: String, approve: Boolean, reason: String): String? {
        if (reason.isBlank()) return "请填写同意或拒绝原因"
        val at = LocalDateTime.now().format(timeFmt)
        // An id not in the list leaves the list unchanged, though the counter below is still
        // bumped.
        _refills.update { list ->
            list.map { r ->
                if (r.id != id) r
                else r.copy(
                    status = if (approve) RefillStatus.APPROVED else RefillStatus.REJECTED,
                    decisionReason = reason.trim(),
                    decidedAt = at,
                )
            }
        }
        // Approvals and rejections are counted under separate keys, both listed in metricSnapshot.
        bumpMetric(context, if (approve) "refill_approve" else "refill_reject")
        return null
    }

    fun actOnCritical(context: Context, id: String, action: CriticalAction, note: String): String? {
        // Checked before the note, so a call with no action and no note reports only the missing
        // action.
        if (action == CriticalAction.NONE) return "请选择处置动作"
        if (note.isBlank()) return "请填写处置说明"
        _critical.update { list ->
            list.map { c ->
                if (c.id != id) c
                else c.copy(action = action, note = note.trim())
            }
        }
        bumpMetric(context, "critical_act")
        return null
    }

    /**
     * Uses the same validate, rewrite and count sequence as actOnCritical, with OPEN playing the
     * role of NONE.
     */
    fun actOnLostContact(context: Context, id: String, status: LostContactStatus, note: String): String? {
        if (status == LostContactStatus.OPEN) return "请选择处置"
        if (note.isBlank()) return "请填写处置说明"
        _lostContact.update { list ->
            list.map { l ->
                if (l.id != id) l
                else l.copy(status = status, note = note.trim())
            }
        }
        bumpMetric(context, "lost_contact_act")
        return null
    }

    /** Advice acknowledgement is overdue when the patient has not read it after 24h. */
    const val ADVICE_ACK_SLA_HOURS: Long = 24

    /**
     * toHours truncates. Signed 23h59m before now gives 23, not overdue; exactly 24h gives 24,
     * overdue. A read receipt is never overdue.
     */
    fun isAdviceOverdue(item: AdviceReceipt, now: LocalDateTime = LocalDateTime.now()): Boolean {
        if (item.ackAt != null) return false
        // Unparseable signedAt counts as not overdue
        return runCatching {
            Duration.between(LocalDateTime.parse(item.signedAt, timeFmt), now).toHours() >= ADVICE_ACK_SLA_HOURS
        }.getOrDefault(false)
    }

    /**
     * Passes one shared now so every receipt is judged against the same instant.
     */
    fun overdueAdviceCount(now: LocalDateTime = LocalDateTime.now()): Int =
        _adviceReceipts.value.count { isAdviceOverdue(it, now) }

    /**
     * Escalate advice unread for more than 24h to doctor follow-up (local prefs only).
     * Does not call real patient push.
     */
    fun escalateOverdueAdvice(context: Context, adviceId: String): String {
        // Hydrates first so a read time stored in prefs after the list was built stops the
        // escalation.
        hydrateAdviceReceipts(context)
        val receipt = _adviceReceipts.value.find { it.adviceId == adviceId }
            ?: return "未找到嘱咐回执（本机记录）"
        if (receipt.ackAt != null) return "患者已读，无需升级"
        // Uses the current time, so a receipt just under 24h old returns this message and changes
        // nothing.
        if (!isAdviceOverdue(receipt)) return "未满 24h，暂不升级"
        val key = "advice_escalated_$adviceId"
        val p = prefs(context)
        // Makes escalation idempotent. A second call returns this text without writing or bumping
        // the counter.
        if (p.getBoolean(key, false)) return "已在日清标记逾期升级（仅本机记录 · 不发真推送）"
        p.edit()
            .putBoolean(key, true)
            .putString("advice_escalated_at_$adviceId", LocalDateTime.now().format(timeFmt))
            .apply()
        bumpMetric(context, "advice_overdue_escalated")
        return "已升级至日清：逾期未读 · ${receipt.patientName} · ${receipt.encounterId}（仅本机记录 · 不发真推送）"
    }

    /**
     * False until escalateOverdueAdvice has passed every check for this id.
     */
    fun isAdviceEscalated(context: Context, adviceId: String): Boolean =
        prefs(context).getBoolean("advice_escalated_$adviceId", false)

    /**
     * Merge read receipts persisted in prefs into the receipt list.
     */
    fun hydrateAdviceReceipts(context: Context) {
        val p = prefs(context)
        _adviceReceipts.update { list ->
            list.map { r ->
                val serverAck = p.getString("advice_ack_${r.adviceId}", null)
                // Set only by mergeServerAdvices, and marks that the stored read time came from
                // the server.
                val fromServerPush = p.getBoolean("advice_server_${r.adviceId}", false)
                // A stored time with the server flag gives a receipt with localOnly false.
                if (fromServerPush && !serverAck.isNullOrBlank()) {
                    r.copy(ackAt = serverAck, localOnly = false)
                } else if (!serverAck.isNullOrBlank()) {
                    // A stored time without the server flag still replaces any in-memory ackAt but
                    // keeps localOnly true.
                    r.copy(ackAt = serverAck, localOnly = true)
                } else if (r.ackAt == null) {
                    // With nothing stored, the receipt keeps its in-memory fields.
                    r.copy(ackAt = null)
                } else {
                    r
                }
            }
        }
    }

    /**
     * Returns the first receipt for the encounter, or null when none exists.
     */
    fun receiptForEncounter(encounterId: String): AdviceReceipt? =
        _adviceReceipts.value.find { it.encounterId == encounterId }

    /** Applies server read state to known receipts and appends advices not yet in the list. */
    fun mergeServerAdvices(context: Context, remote: List<RemoteClinicalApi.RemoteAdvice>) {
        // An empty remote list returns before hydration, leaving the receipts untouched.
        if (remote.isEmpty()) return
        hydrateAdviceReceipts(context)
        // If the remote list repeats an adviceId, the last entry wins here.
        val remoteById = remote.associateBy { it.adviceId }
        _adviceReceipts.update { list ->
            list.map { r ->
                val serverAdvice = remoteById[r.adviceId]
                val serverReadAt = serverAdvice?.ackAt
                if (serverAdvice != null && !serverReadAt.isNullOrBlank()) {
                    // Persisting the time with the server flag lets a later hydrateAdviceReceipts
                    // restore the receipt as server-confirmed.
                    prefs(context).edit()
                        .putString("advice_ack_${r.adviceId}", serverAdvice.ackAt)
                        .putBoolean("advice_server_${r.adviceId}", true)
                        .apply()
                    r.copy(
                        ackAt = serverReadAt,
                        subjectId = serverAdvice.subjectId.ifBlank { r.subjectId },
                        localOnly = false,
                    )
                } else {
                    r
                }
            }
        }
        // Read after the update above, so ids already present are never appended twice from this
        // call's known set.
        val known = _adviceReceipts.value.map { it.adviceId }.toSet()
        val newRows = remote.filter { it.adviceId !in known }.map { adv ->
            AdviceReceipt(
                adviceId = adv.adviceId,
                patientName = "患者",
                encounterId = adv.encounterId.ifBlank { "—" },
                signedAt = adv.createdAt.take(16).replace('T', ' '),
                summary = adv.summary.ifBlank { "结构化嘱咐" },
                ackAt = adv.ackAt,
                subjectId = adv.subjectId,
                localOnly = adv.ackAt == null,
            )
        }
        if (newRows.isNotEmpty()) {
            _adviceReceipts.update { list -> list + newRows }
        }
    }

    /** QC sampling — latest 5 signed records as drill list. */
    fun weeklyQcSamples(signed: List<VisitRecord>): List<QcSample> =
        signed.filter { it.status == RecordStatus.SIGNED }
            .sortedByDescending { it.signedAt }
            .take(5)
            .map { r ->
                QcSample(
                    recordId = r.id,
                    patientName = r.patientName,
                    encounterId = r.encounterId,
                    signedAt = r.signedAt,
                    version = r.version,
                    checklist = emptyList(),
                )
            }

    /**
     * Read-modify-write of one counter; every call adds exactly 1, starting from 0 when the key is
     * absent.
     */
    fun bumpMetric(context: Context, key: String) {
        val p = prefs(context)
        p.edit().putInt("metric_$key", p.getInt("metric_$key", 0) + 1).apply()
    }

    /**
     * Returns 0 for a key never bumped.
     */
    fun metric(context: Context, key: String): Int =
        prefs(context).getInt("metric_$key", 0)

    /**
     * A fixed key list. Counters bumped under any other key still persist but do not appear in
     * this map.
     */
    fun metricSnapshot(context: Context): Map<String, Int> = mapOf(
        "standard_ack" to metric(context, "standard_ack"),
        "refill_approve" to metric(context, "refill_approve"),
        "refill_reject" to metric(context, "refill_reject"),
        "critical_act" to metric(context, "critical_act"),
        "qc_open" to metric(context, "qc_open"),
        "version_diff_open" to metric(context, "version_diff_open"),
        "advice_acked" to metric(context, "advice_acked"),
        "advice_overdue_escalated" to metric(context, "advice_overdue_escalated"),
        "standard_migrate_strategy" to metric(context, "standard_migrate_strategy"),
        "standard_migrate_patient" to metric(context, "standard_migrate_patient"),
        "record_amend_signed" to metric(context, "record_amend_signed"),
        "lost_contact_act" to metric(context, "lost_contact_act"),
        "comorbid_merge_policy" to metric(context, "comorbid_merge_policy"),
        "org_approval_submit" to metric(context, "org_approval_submit"),
    )

    /**
     * status and note change only through actOnLostContact, which never sets status back to OPEN.
     */
    data class LostContactRisk(
        val id: String,
        val patientName: String,
        val encounterId: String,
        val missedReminders: Int,
        val lastContactAt: String,
        val channel: String,
        val status: LostContactStatus = LostContactStatus.OPEN,
        val note: String? = null,
    )

    /** Missed-reminder threshold for lost-contact risk. */
    const val LOST_CONTACT_MISSED_THRESHOLD = 3

    /** An open refill or return request as the doctor's to-do list shows it. */
    data class OpenRequest(val id: String, val type: String, val medicineOrReason: String)

    /**
     * Open requests the patient side has written into the local store ("open_requests", a JSON
     * array of {id, type, patientName, encounterId, rxId, medicineOrReason, requestedAt}). Rows not
     * yet known are added to [refills] as PENDING, so [decideRefill] can decide them; rows already
     * decided are left out of the result.
     */
    fun loadOpenAsDoctorList(context: Context): List<OpenRequest> {
        /**
         * No stored entry gives an empty list.
         */
        val raw = prefs(context).getString("open_requests", null) ?: return emptyList()
        /**
         * Text that is not a JSON array also gives an empty list.
         */
        val rows = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val open = (0 until rows.length()).map { rows.getJSONObject(it) }
        /**
         * Ids already in refills are skipped, so repeated loads never duplicate rows or reset a
         * decision.
         */
        val known = _refills.value.map { it.id }.toSet()
        /**
         * A missing id becomes the empty string through optString.
         */
        val newRows = open.filter { it.optString("id") !in known }.map { o ->
            RefillRequest(
                id = o.optString("id"),
                patientName = o.optString("patientName", "患者"),
                encounterId = o.optString("encounterId"),
                rxId = o.optString("rxId"),
                reason = o.optString("medicineOrReason"),
                requestedAt = o.optString("requestedAt"),
            )
        }
        /**
         * New rows start as PENDING through the RefillRequest default.
         */
        if (newRows.isNotEmpty()) _refills.update { it + newRows }
        /**
         * Example: open rows a and b, where b was already APPROVED. a is appended as PENDING, and
         * only a is returned.
         */
        val pendingIds = _refills.value.filter { it.status == RefillStatus.PENDING }.map { it.id }.toSet()
        return open.filter { it.optString("id") in pendingIds }
            .map { OpenRequest(it.optString("id"), it.optString("type", "REFILL"), it.optString("medicineOrReason")) }
    }

    /**
     * No push leaves this device (escalations are recorded locally only), so no delivery can be
     * reported as failed; every receipt counts as delivered.
     */
    fun isAdviceDeliveryFailed(item: AdviceReceipt): Boolean = false

    /**
     * Pulls the server advices of every patient in the signed-in doctor's list into the receipt
     * list. Returns how many receipts were added.
     */
    fun pullServerAdvicesIntoReceipts(context: Context, model: DoctorViewModel): Int {
        // Counts before pulling so the result is the number of rows appended, not the number of
        // read times updated.
        val before = _adviceReceipts.value.size
        // Deduplicated so a patient with several encounters is fetched and merged only once.
        model.state.value.encounters.map { it.patient.id }.distinct().forEach { subjectId ->
            mergeServerAdvices(context, model.loadAdvices(subjectId))
        }
        return _adviceReceipts.value.size - before
    }

    /** The standard versions a signature is recorded against. */
    val signatureStandardSnapshot: String
        get() = "签署标准快照：" + catalogStandards.joinToString("；") { "${it.title} ${it.versionLabel}" }

    // ---------- 急症分流与草稿导出（本机演示） ----------

    const val EMERGENCY_SUGGESTED_DEPT = "急症提示：建议立即转急诊科（胸痛、卒中征象、大出血、意识改变等请拨打 120），不走线上续方或取药。"

    /** Emergency data is never exported as a pickup order; the attempt is refused and only noted. */
    fun tryExportEmergencyAsPickupMock(): String =
        "已拦截：急症数据不可导出为取药单，须线下急诊分流（仅本机演示，未导出任何数据）。"

    /**
     * Only the label is defined here; nothing in this object reads the mode.
     */
    enum class ExportMode(val label: String) { P1_DEMO("本机演示"), P4_MOCK("取药预览") }

    enum class ExportDataType(val title: String) {
        PRESCRIPTION("仅文本（诊断与处方）"),
        IDENTITY("身份证级字段"),
    }

    enum class RiskTier(val title: String) { UNKNOWN("年龄待补"), STANDARD("一般"), ELDERLY("高龄，需复核") }

    /** A missing age is UNKNOWN; 65 and over is ELDERLY. */
    fun classifyRisk(age: Int?): RiskTier = when {
        age == null -> RiskTier.UNKNOWN
        age >= 65 -> RiskTier.ELDERLY
        else -> RiskTier.STANDARD
    }

    /**
     * age is a plain Int here, while classifyRisk also accepts null.
     */
    data class DraftExport(
        val name: String,
        val age: Int,
        val dx: String,
        val rx: String,
        val mode: ExportMode,
        val types: List<ExportDataType>,
    )

    /**
     * Holds at most one draft at a time; null means no draft is waiting.
     */
    private val _pendingDraft = MutableStateFlow<DraftExport?>(null)
    /** The draft waiting at the export gate, or null. */
    val pendingDraft: StateFlow<DraftExport?> = _pendingDraft.asStateFlow()

    fun setPendingDraft(draft: DraftExport?) {
        /**
         * Replaces any earlier draft outright, and passing null clears the slot.
         */
        _pendingDraft.value = draft
    }
}
