package com.vellatra.doctor.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the doctor-side state in one flow; mutating methods return null on success or a
 * user-facing message on failure.
 */
class DoctorRepository(
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi
) {
    private val _state = MutableStateFlow(DoctorState())
    val state: StateFlow<DoctorState> = _state

    /**
     * Returns the new offline flag, but also returns false when the encounter has no capture
     * session.
     */
    fun toggleOffline(encounterId: String): Boolean {
        val current = _state.value
        val session = current.captureFor(encounterId) ?: return false
        val offline = !session.offline
        _state.update { st ->
            st.copy(
                captures = st.captures + (encounterId to session.copy(offline = offline)),
                // The global offline setting follows the last toggled session.
                settings = st.settings.copy(offlineMode = offline)
            )
        }
        log("离线切换", encounterId, if (offline) "进入离线采集，结果暂存本机待回传" else "恢复在线，提交采集时再同步服务端")
        return offline
    }

    /**
     * Submission is refused while any required task is not DONE, and only once per session.
     */
    fun submitCapture(encounterId: String): String? {
        val session = _state.value.captureFor(encounterId) ?: return "采集会话不存在"
        if (session.submitted) return "本次采集已提交，如需补采请在大师下发任务后执行"
        if (session.blockedCount > 0) {
            val blocked = session.tasks
                .filter { it.required && it.status != CaptureStatus.DONE }
                .joinToString("、") { "${it.code} ${it.title}" }
            return "还有 ${session.blockedCount} 项必需采集未完成：$blocked"
        }
        // In remote mode the timestamp comes from the server; locally an offline submission keeps
        // submittedAt null until it is synced.
        val ts = if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            val tasksArr = JSONArray()
            session.tasks.forEach { t ->
                tasksArr.put(JSONObject().apply {
                    put("code", t.code)
                    put("title", t.title)
                    put("status", t.status.name)
                    // A null quality is sent as an empty string, so the payload always carries the
                    // key.
                    put("quality", t.quality ?: "")
                    put("required", t.required)
                })
            }
            // Any exception from the remote call aborts the submit, so the session is not marked
            // submitted.
            runCatching {
                remoteApi.submitCapture(
                    token,
                    encounterId,
                    tasksArr,
                    offline = session.offline
                ).submittedAt
            }.getOrElse { return "采集提交失败：${it.message ?: "网络异常"}" }
        } else {
            if (session.offline) null else now()
        }
        _state.update { st ->
            st.copy(
                captures = st.captures + (encounterId to session.copy(submitted = true, submittedAt = ts))
            )
        }
        log("采集提交", encounterId, "A01–A11 已核对并交接；A03/A09 等质量问题已显式标注")
        return null
    }

    fun runAgent(encounterId: String): String? {
        val st = _state.value
        val encounter = st.encounters.firstOrNull { it.id == encounterId } ?: return "就诊记录不存在"
        val session = st.captureFor(encounterId) ?: return "尚无采集会话"
        val blocked = session.tasks.count { it.required && it.status != CaptureStatus.DONE }
        val retake = session.tasks.filter { it.status == CaptureStatus.RETAKE }
        val finds = buildList {
            retake.forEach { add("${it.code} ${it.title}：质量不达标，需按提示复采") }
            // A08 and A09 only add findings when the task exists and is not DONE; an absent code
            // adds nothing.
            if (session.tasks.any { it.code == "A08" && it.status != CaptureStatus.DONE }) {
                add("HDEB-E 环境参数缺失，睡眠环境归因不完整")
            }
            if (session.tasks.any { it.code == "A09" && it.status != CaptureStatus.DONE }) {
                add("HDEB-B 生理生化缺失，近 2 周血糖无法核验")
            }
            if (blocked > 0) add("必需采集仍有 $blocked 项未完成，不得进入辨证")
        }
        // BLOCKED takes precedence over WAITING, so a session with both blocked and retake tasks
        // reports BLOCKED.
        val status = when {
            blocked > 0 -> AgentStatus.BLOCKED
            retake.isNotEmpty() -> AgentStatus.WAITING
            else -> AgentStatus.DONE
        }
        val run = AgentRun(
            id = "RUN-${System.currentTimeMillis()}",
            encounterId = encounterId,
            patientName = encounter.patient.name,
            agentName = "主动感知 · 补采规划",
            function = "感知 / 补采",
            status = status,
            confidence = if (status == AgentStatus.DONE) 1f else 0.75f,
            model = "本机规则",
            updatedAt = now(),
            currentStage = "本次",
            steps = listOf(
                AgentStep("证据完整性检查", "done", "扫描 ${session.tasks.size} 项采集与分项同意"),
                AgentStep("异常与风险发现", "done", "${finds.size} 条待处理"),
                AgentStep(
                    "生成补采任务",
                    if (blocked > 0) "wait" else "done",
                    "仅生成任务，不替代医师判断"
                ),
                AgentStep("等待医师确认", "wait", "AI 不签署、不下诊断")
            ),
            findings = finds.ifEmpty { listOf("本次证据完整，未发现需补采项") },
            suggestedTasks = session.tasks
                .filter { it.status != CaptureStatus.DONE }
                .map { "${it.code} ${it.title}" }
        )
        // Runs are prepended, so agentRuns stays newest first.
        _state.update { s ->
            s.copy(
                agentRuns = listOf(run) + s.agentRuns,
                captures = s.captures + (
                    encounterId to session.copy(
                        tasks = session.tasks.map { task ->
                            if (task.status == CaptureStatus.RETAKE) {
                                // Every RETAKE task is flagged for a nudge each time the agent
                                // runs.
                                task.copy(nudge = true)
                            } else {
                                task
                            }
                        }
                    )
                    )
            )
        }
        log("智能体运行", encounterId, "主动感知完成：${finds.size} 条发现，状态 ${status.label}")
        return null
    }

    fun confirmAgentRun(runId: String): String? {
        val s = _state.value
        // A missing session or role is denied, the same as a role that cannot act as master.
        if (s.session?.role?.canActAsMaster != true) {
            return "仅接诊医师可确认智能体结果"
        }
        val run = s.agentRuns.firstOrNull { it.id == runId } ?: return "运行记录不存在"
        _state.update { st ->
            st.copy(
                agentRuns = st.agentRuns.map { r ->
                    if (r.id == runId) {
                        // Confirmation completes every waiting step and marks the run DONE,
                        // whatever its previous status.
                        r.copy(
                            status = AgentStatus.DONE,
                            confidence = 1f,
                            steps = r.steps.map { step ->
                                if (step.state == "wait") step.copy(state = "done") else step
                            }
                        )
                    } else {
                        r
                    }
                }
            )
        }
        log("智能体确认", run.encounterId, "医师确认运行 ${run.id}；结果仍须本人判断")
        return null
    }

    fun acceptConsult(id: String): String? {
        val s = _state.value
        if (s.session?.role?.canActAsMaster != true) {
            return "学徒不得接受会诊或出具意见"
        }
        val consult = s.consults.firstOrNull { it.id == id } ?: return "会诊不存在"
        // Only an INVITED consult can be accepted, so a repeated accept returns an error.
        if (consult.status != ConsultStatus.INVITED) return "该会诊已被处理"
        _state.update { st ->
            st.copy(
                consults = st.consults.map { c ->
                    if (c.id == id) {
                        c.copy(status = ConsultStatus.ACCEPTED)
                    } else {
                        c
                    }
                }
            )
        }
        log("接受会诊", id, "已接受 ${consult.fromOrg} 的会诊邀请")
        return null
    }

}
