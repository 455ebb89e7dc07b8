/*
 * Exposes a DoctorRepository to the UI by passing its state through and forwarding every call to
 * it. The ViewModel keeps no data of its own. Each method runs in one of three ways: directly on
 * the caller's thread, as a fire-and-forget coroutine on Dispatchers.IO inside viewModelScope, or
 * as a suspend function that moves to IO and returns the result to the caller. The companion
 * factory builds the repository from the application context.
 */
package com.vellatra.doctor.core.session

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.vellatra.doctor.data.ArrivalStatus
import com.vellatra.doctor.data.CaptureStatus
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.data.DoctorOrg
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.DoctorSettings
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.FourExam
import com.vellatra.doctor.data.HdebDomain
import com.vellatra.doctor.data.InstrumentProjection
import com.vellatra.doctor.data.LiveSessionSnapshot
import com.vellatra.doctor.data.OpsSlotPlan
import com.vellatra.doctor.data.RecordDraft
import com.vellatra.doctor.data.RemoteClinicalApi
import com.vellatra.doctor.data.RwdInsight
import com.vellatra.doctor.data.RwdPattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * 视图模型：薄封装 DoctorRepository，供界面观察与调用。
 */
class DoctorViewModel(private val repo: DoctorRepository) : ViewModel() {
    /**
     * This is the repository's own StateFlow instance, not a copy, so a change made through any
     * forwarding method below shows up here for observers.
     */
    val state: StateFlow<DoctorState> = repo.state

    /**
     * Arguments are forwarded unchanged, and the call runs on whatever thread invokes it.
     */
    fun login(name: String, phone: String, certNo: String, org: String, role: DoctorRole, code: String) =
        repo.login(name, phone, certNo, org, role, code)
    fun logout() = repo.logout()
    fun unlock(password: String) = repo.unlock(password)
    /**
     * risk defaults to false, so callers that omit it record a non-risk entry.
     */
    fun recordAudit(action: String, target: String, detail: String, risk: Boolean = false) =
        repo.recordAudit(action, target, detail, risk)
    /**
     * Unlike refreshAsync and refreshNow, this runs repo.refresh() on the caller's thread.
     */
    fun refresh() = repo.refresh()

    /** 后台刷新（在 IO 线程执行，不阻塞主线程）。 */
    fun refreshAsync() { viewModelScope.launch { withContext(Dispatchers.IO) { repo.refresh() } } }
    /**
     * 挂起版刷新：在 IO 线程执行 repo.refresh() 并返回结果。
     */
    suspend fun refreshNow() = withContext(Dispatchers.IO) { repo.refresh() }

    /** 异步拉取该患者最新四诊仪数据；subjectId 为空时直接返回。 */
    fun loadInstrumentAsync(subjectId: String) {
        // isBlank also covers whitespace-only ids, so "  " returns here without launching a
        // coroutine.
        if (subjectId.isBlank()) return
        // The value returned by loadInstrument is discarded. If the ViewModel is cleared first,
        // the job is cancelled along with viewModelScope.
        viewModelScope.launch { withContext(Dispatchers.IO) { repo.loadInstrument(subjectId) } }
    }

    /**
     * This is a synchronous lookup on the caller's thread. It does not wait for a pending
     * loadInstrumentAsync, so it can run before that load finishes.
     */
    fun instrumentFor(subjectId: String): InstrumentProjection? = repo.instrumentFor(subjectId)

    /** 异步审核假说：在 IO 线程提交，完成后把结果交给 onDone。 */
    fun reviewHypothesisAsync(subjectId: String, hypothesisId: String, status: String, note: String = "", onDone: (String?) -> Unit = {}) {
        // onDone receives the String? from repo.reviewHypothesis. It is called after withContext
        // returns, so it runs on viewModelScope's dispatcher (the main thread), not on IO. If the
        // scope is cancelled before the review finishes, onDone is never called.
        viewModelScope.launch { val e = withContext(Dispatchers.IO) { repo.reviewHypothesis(subjectId, hypothesisId, status, note) }; onDone(e) }
    }
    fun tcmFormulas() = repo.tcmFormulas()
    fun hospitalReports(subjectId: String) = repo.hospitalReports(subjectId)
    fun saveStructuredFourExam(encounterId: String, exam: RemoteClinicalApi.StructuredFourExam): String? = repo.saveStructuredFourExam(encounterId, exam)
    fun structuredFourExam(encounterId: String) = repo.structuredFourExam(encounterId)
    /**
     * amountFen defaults to 0 when omitted and is forwarded unchanged. This wrapper does no range
     * check.
     */
    fun reviewPrescription(rxId: String, decision: String, note: String, amountFen: Int = 0) = repo.reviewPrescription(rxId, decision, note, amountFen)
    fun pricePrescription(rxId: String, amountFen: Int) = repo.pricePrescription(rxId, amountFen)
    /**
     * This and the following String?-returning methods up to updateCompliance hand back the
     * repository's value unchanged and run on the caller's thread.
     */
    fun advanceOrder(orderId: String, status: String, note: String): String? = repo.advanceOrder(orderId, status, note)
    fun teaJobs() = repo.teaJobs()
    fun advanceTeaJob(jobId: String): String? = repo.advanceTeaJob(jobId)
    fun rejectTeaJob(jobId: String, reason: String): String? = repo.rejectTeaJob(jobId, reason)
    fun setFollowUpTaskDone(taskId: String, done: Boolean): String? = repo.setFollowUpTaskDone(taskId, done)
    fun createFollowUpTask(encounterId: String, title: String, method: String, dueDate: String): String? = repo.createFollowUpTask(encounterId, title, method, dueDate)
    fun updateFollowUpTask(taskId: String, title: String, method: String, dueDate: String): String? = repo.updateFollowUpTask(taskId, title, method, dueDate)
    fun deleteFollowUpTask(taskId: String, reason: String): String? = repo.deleteFollowUpTask(taskId, reason)
    fun updateCompliance(flags: RemoteClinicalApi.ComplianceFlags): String? = repo.updateCompliance(flags)

    /** 补录请求：为就诊追加需补充的采集项。 */
    fun requestSupplement(encounterId: String, items: List<String>, note: String = ""): String? = repo.requestSupplement(encounterId, items, note)
    /** 发起转诊。 */
    fun createReferral(subjectId: String, encounterId: String, fromTier: String, toTier: String, reason: String, note: String = ""): String? = repo.createReferral(subjectId, encounterId, fromTier, toTier, reason, note)
    /** 该患者的转诊记录。 */
    fun loadReferrals(subjectId: String) = repo.loadReferrals(subjectId)

    // ===== 运营相关，suspend =====
    suspend fun fetchOrgs(): List<DoctorOrg> = withContext(Dispatchers.IO) { repo.fetchOrgs() }
    /**
     * Like the other suspend methods in this group, the call runs on Dispatchers.IO, and the
     * caller resumes on its own dispatcher with the result.
     */
    suspend fun switchOrg(orgId: String): String? = withContext(Dispatchers.IO) { repo.switchOrg(orgId) }
    /**
     * When date is omitted, an empty string is forwarded as-is.
     */
    suspend fun loadSlots(orgId: String, date: String = ""): OpsSlotPlan? = withContext(Dispatchers.IO) { repo.loadSlots(orgId, date) }
    /**
     * The repository's nullable pair of insights and patterns is returned unchanged. days, method
     * and outcome are not checked here.
     */
    suspend fun loadRwd(days: Int, method: String = "", outcome: String = ""): Pair<List<RwdInsight>, List<RwdPattern>>? =
        withContext(Dispatchers.IO) { repo.loadRwd(days, method, outcome) }
    /**
     * Unlike the suspend operations above it, this and the two escalation calls below run on the
     * caller's thread.
     */
    fun loadOutcome(encounterId: String): RemoteClinicalApi.RemoteOutcome? = repo.loadOutcome(encounterId)
    fun loadEscalations() = repo.loadEscalations()
    fun resolveEscalation(id: String, note: String = ""): String? = repo.resolveEscalation(id, note)

    fun startEncounter(id: String): String? = repo.startEncounter(id)
    /** 标记患者到院状态。 */
    fun markArrival(id: String, status: ArrivalStatus): String? = repo.markArrival(id, status)
    /** 现场登记散客。 */
    fun registerWalkIn(name: String, age: String, gender: String, reason: String): String? =
        repo.registerWalkIn(name, age, gender, reason)
    /**
     * Because tasks is a Set, any duplicate task numbers collapse into one before they reach the
     * repository.
     */
    fun signEncounter(id: String, draft: RecordDraft, followUpDays: Int, tasks: Set<Int>) = repo.signEncounter(id, draft, followUpDays, tasks)
    /**
     * The block body makes this return Unit, so whatever repo.saveDraft returns is discarded.
     */
    fun saveDraft(id: String, draft: RecordDraft) { repo.saveDraft(id, draft) }

    /** 读取该就诊的实时采集缓存。 */
    fun loadLiveSession(encounterId: String): LiveSessionSnapshot? = repo.loadLiveSession(encounterId)
    /** 保存实时采集快照。 */
    fun saveLiveSession(snapshot: LiveSessionSnapshot) { repo.saveLiveSession(snapshot) }
    /** 清除该就诊的实时采集缓存。 */
    fun clearLiveSession(encounterId: String) { repo.clearLiveSession(encounterId) }
    /** 修订病历，需附修订原因。 */
    fun amendRecord(recordId: String, draft: RecordDraft, reason: String): String? = repo.amendRecord(recordId, draft, reason)
    /**
     * This toggle and the following capture calls forward straight to the repository on the
     * caller's thread.
     */
    fun toggleTask(encounterId: String, taskId: String) = repo.toggleTask(encounterId, taskId)
    fun toggleConsent(encounterId: String, purpose: ConsentPurpose) = repo.toggleConsent(encounterId, purpose)
    fun setCaptureStatus(encounterId: String, taskId: String, status: CaptureStatus) =
        repo.setCaptureStatus(encounterId, taskId, status)
    fun toggleOffline(encounterId: String) = repo.toggleOffline(encounterId)
    fun submitCapture(encounterId: String) = repo.submitCapture(encounterId)
    /**
     * The String? from runAgent is returned unchanged, and confirmAgentRun takes a run id rather
     * than an encounter id.
     */
    fun runAgent(encounterId: String): String? = repo.runAgent(encounterId)
    fun confirmAgentRun(runId: String): String? = repo.confirmAgentRun(runId)
    fun acceptConsult(id: String) = repo.acceptConsult(id)
    fun addConsultOpinion(id: String, text: String) = repo.addConsultOpinion(id, text)
    fun createPrivacyView(encounterId: String, purpose: ConsentPurpose) =
        repo.createPrivacyView(encounterId, purpose)
    fun revokePrivacyView(id: String) = repo.revokePrivacyView(id)
    /**
     * index is forwarded without a bounds check.
     */
    fun toggleKnowledgeGrant(index: Int) = repo.toggleKnowledgeGrant(index)
    fun updateSettings(settings: DoctorSettings) = repo.updateSettings(settings)
    /**
     * age is an Int here, while registerWalkIn takes age as a String.
     */
    fun registerPatient(name: String, gender: String, age: Int, chief: String, historyTags: List<String>, teachingGranted: Boolean) =
        repo.registerPatient(name, gender, age, chief, historyTags, teachingGranted)

    // ===== 护理私信对话 =====
    fun loadCareThreads(subjectId: String = "") = repo.loadCareThreads(subjectId)
    /**
     * This is a separate repository entry point from loadCareThreads. Both default subjectId to an
     * empty string.
     */
    fun loadCareThreadsResult(subjectId: String = "") = repo.loadCareThreadsResult(subjectId)
    fun loadCareUnread() = repo.loadCareUnread()
    fun loadMessageTemplates() = repo.loadMessageTemplates()
    fun loadPlanChanges(subjectId: String) = repo.loadPlanChanges(subjectId)
    fun loadAdvices(subjectId: String) = repo.loadAdvices(subjectId)
    fun createPlanChange(planId: String, subjectId: String, encounterId: String,
                         fromVersion: Int, toVersion: Int,
                         changes: List<RemoteClinicalApi.PlanChangeItem>): String? =
        repo.createPlanChange(planId, subjectId, encounterId, fromVersion, toVersion, changes)
    /**
     * templateId defaults to an empty string when the message is not based on a template.
     */
    fun sendCareMessage(subjectId: String, encounterId: String, body: String, templateId: String = "") =
        repo.sendCareMessage(subjectId, encounterId, body, templateId)
    fun markCareThreadRead(threadId: String) = repo.markCareThreadRead(threadId)

    /** 加载共享范围内的患者信息，返回结果文案。 */
    fun loadSharedPatient(subjectId: String) = repo.loadSharedPatient(subjectId)

    /**
     * 保存四诊与 HDEB 采集结果。
     */
    fun saveExam(encounterId: String, fourExam: List<FourExam>, hdeb: List<HdebDomain>): String? = repo.saveExam(encounterId, fourExam, hdeb)
    /**
     * The call runs on the caller's thread, and nothing here switches to a background dispatcher
     * for the download.
     */
    fun downloadAttachment(attachmentId: String) = repo.downloadAttachment(attachmentId)

    /**
     * This is the way to build DoctorViewModel through a ViewModelProvider, because the
     * constructor needs a repository argument.
     */
    companion object {
        // Each create call builds a new DoctorRepository from applicationContext, so the ViewModel
        // never holds the passed Context itself. ViewModels created in different stores get
        // separate repositories.
        fun factory(context: Context): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked: a DoctorViewModel is returned whatever modelClass is
            // requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                DoctorViewModel(DoctorRepository(context.applicationContext)) as T
        }
    }
}
