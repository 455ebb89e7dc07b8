package com.vellatra.doctor.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class DoctorRepository(
    private val remoteMode: Boolean,
    private val remoteApi: RemoteClinicalApi
) {

    private val _state: MutableStateFlow<DoctorState>
    private val state: StateFlow<DoctorState>
    fun updateCompliance(flags: RemoteClinicalApi.ComplianceFlags): String? {
        if (!remoteMode) return "当前模式不支持合规开关"
        val session = _state.value.session ?: return "请先登录"
        if (session.role != DoctorRole.ADMIN) return "仅超级管理员可修改合规资质开关"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            val saved = remoteApi.updateCompliance(token, flags, "超级管理员更新合规资质开关")
            // Stores the flags the server returns, not the ones passed in, so the state holds what
            // was actually saved.
            _state.update { it.copy(complianceFlags = saved) }
            null
        }.getOrElse { "保存失败：${it.message ?: "网络异常"}" }
    }

    fun createFollowUpTask(encounterId: String, title: String, method: String, dueDate: String): String? {
        if (title.isBlank()) return "请填写任务内容"
        // Checks only the digit pattern, so a month of 13 still passes.
        if (!dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "截止日期需为 YYYY-MM-DD"
        if (remoteMode) {
            val token = remoteToken() ?: return "请先登录"
            val encounter = _state.value.encounters.find { it.id == encounterId }
                ?: return "就诊记录不存在"
            return runCatching {
                remoteApi.createFollowUpTask(token, encounterId, encounter.version, title.trim(), method, dueDate)
                // Whatever refresh() returns becomes this call's result, so a failed reload is
                // reported even though the task was already created.
                refresh()
            }.getOrElse { "派发失败：${it.message ?: "网络异常"}" }
        }
        return "当前模式不支持派发"
    }

    fun updateFollowUpTask(taskId: String, title: String, method: String, dueDate: String): String? {
        if (title.isBlank()) return "请填写任务内容"
        if (!dueDate.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return "截止日期需为 YYYY-MM-DD"
        if (!remoteMode) return "当前模式不支持修改任务"
        val token = remoteToken() ?: return "请先登录"
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        return runCatching {
            remoteApi.updateFollowUpTask(token, taskId, task.version, title.trim(), method, dueDate)
            refresh()
        }.getOrElse { "修改失败：${it.message ?: "网络异常"}" }
    }

    fun deleteFollowUpTask(taskId: String, reason: String = "医师撤回随访任务"): String? {
        if (!remoteMode) return "当前模式不支持撤回任务"
        if (reason.isBlank()) return "请填写撤回原因"
        val token = remoteToken() ?: return "请先登录"
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        // Completed tasks keep their receipt, which matches the remote rule that completion cannot
        // be undone.
        if (task.done) return "已完成随访保留回执，不能撤回"
        return runCatching {
            remoteApi.deleteFollowUpTask(token, taskId, task.version, reason.trim())
            refresh()
        }.getOrElse { "撤回失败：${it.message ?: "网络异常"}" }
    }

    fun createPlanChange(
        planId: String,
        subjectId: String,
        encounterId: String,
        fromVersion: Int,
        toVersion: Int,
        changes: List<RemoteClinicalApi.PlanChangeItem>
    ): String? {
        if (planId.isBlank()) return "请填写方案 ID"
        // For example, 2 to 3 is accepted, while 3 to 3 or 0 to 1 is rejected.
        if (fromVersion <= 0 || toVersion <= fromVersion) return "版本号须为递增整数"
        if (changes.isEmpty()) return "请先加入至少一条变更"
        if (changes.any { it.item.isBlank() || it.action.isBlank() }) return "变更对象与动作不能为空"
        if (changes.any { it.before.isBlank() && it.after.isBlank() }) return "每条变更至少填写变更前或变更后"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.createPlanChange(token, planId, subjectId, encounterId, fromVersion, toVersion, changes)
            // No refresh here, so the cached state does not show the new change until a later
            // reload.
            null
        }.getOrElse { "提交失败：${it.message ?: "网络异常"}" }
    }

    fun loadAdvices(subjectId: String): List<RemoteClinicalApi.RemoteAdvice> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        // A failed request also yields an empty list, so an error looks the same as having no
        // advices.
        return runCatching { remoteApi.advices(token, subjectId) }.getOrElse { emptyList() }
    }

    fun loadPlanChanges(subjectId: String): List<RemoteClinicalApi.RemotePlanChange> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.planChanges(token, subjectId) }.getOrElse { emptyList() }
    }

    fun loadMessageTemplates(): List<RemoteClinicalApi.RemoteMessageTemplate> {
        if (!remoteMode) return emptyList()
        val token = remoteToken() ?: return emptyList()
        return runCatching { remoteApi.messageTemplates(token) }.getOrElse { emptyList() }
    }

    fun sendCareMessage(subjectId: String, encounterId: String, body: String, templateId: String = ""): String? {
        // A template alone is enough, even with an empty body.
        if (body.isBlank() && templateId.isBlank()) return "请填写消息内容或选择模板"
        if (!remoteMode) return "本机模式未连接诊疗服务"
        val token = remoteToken() ?: return "请先登录"
        return runCatching {
            remoteApi.sendCareMessage(token, subjectId, encounterId, body, templateId)
            null
        }.getOrElse { "发送失败：${it.message ?: "网络异常"}" }
    }

    fun loadCareUnread(): Int {
        if (!remoteMode) return 0
        val token = remoteToken() ?: return 0
        // A failed request reads as zero unread.
        return runCatching { remoteApi.careUnread(token) }.getOrElse { 0 }
    }

    fun markCareThreadRead(threadId: String) {
        if (!remoteMode) return
        val token = remoteToken() ?: return
        // Failures are dropped and the caller is not told.
        runCatching { remoteApi.markCareThreadRead(token, threadId) }
    }

    /**
     * 随访确认：remoteMode 调远程接口后刷新，本地模式直接改本地状态。
     * 返回 null=成功，非空=错误文案。
     */
    fun setFollowUpTaskDone(taskId: String, done: Boolean): String? {
        // 随访完成回执需留档；本地模式允许撤销完成。
        if (!done && remoteMode) return "随访完成回执不可撤销；如有误请新建任务并说明"
        // Local mode skips the version check, and an unknown taskId changes nothing but still
        // returns null.
        if (!remoteMode) {
            // 本地模式直接修改状态。
            _state.update { s ->
                s.copy(followUps = s.followUps.map { up ->
                    up.copy(tasks = up.tasks.map { t -> if (t.id == taskId) t.copy(done = done) else t })
                })
            }
            return null
        }
        val token = remoteToken() ?: return "请先登录"
        val task = findFollowUpTask(taskId) ?: return "随访任务不存在，请刷新后重试"
        return runCatching {
            // The version comes from the cached state, so a task changed elsewhere since the last
            // refresh is sent with its older version.
            remoteApi.setFollowUpDone(token, taskId, done, task.version)
            refresh()
        }.getOrElse { "随访状态更新失败：${it.message ?: "网络异常"}" }
    }

    /**
     * Returns the first task with this id across all follow-ups.
     */
    private fun findFollowUpTask(taskId: String): FollowUpTask? =
        _state.value.followUps.asSequence()
            .flatMap { it.tasks.asSequence() }
            .firstOrNull { it.id == taskId }

}
