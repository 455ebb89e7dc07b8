/*
 * Shows the follow-up task plan for one encounter and lets writing roles add, adjust or withdraw
 * its tasks. It finds the encounter, its first follow-up and its ops profile in the view model
 * state, then draws an overview, the task list, an inline create or edit form, the method progress
 * and the evidence gaps, with a fixed bottom action bar. State remembered here drives the form and
 * the revoke dialog. Both send their model call on the IO dispatcher in the screen's coroutine
 * scope, share one saving flag, and report the result in one feedback banner. The two internal
 * suspend helpers at the end run the same delete and create/update calls, with the screen state
 * passed in as parameters.
 */
package com.vellatra.doctor.ui.feature.taskplan

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.FollowUpTask
import com.vellatra.doctor.data.OpsProjection

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 任务规划 / 执行：随访任务的派发、调整与撤回，以及五法执行与证据缺口展示。
// profile 可为空（未进入调理分期）：执行概览在无 profile 时显示 0 任务、不报错。
@Composable
fun TaskPlanScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit,
) {
    // collectAsState recomposes the screen on each emission of the model state, so every value
    // derived below (encounter, tasks, counts, profile) is recomputed from the latest snapshot.
    val state by model.state.collectAsState()
    // This is a linear lookup by id. An id that is not in the current state falls into the
    // placeholder branch just below.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // This flag lives only in this composition and is never passed to the model, so it resets once
    // the screen leaves composition.
    val markedRead = remember { mutableStateOf(false) }

    // Returning here skips all form state and the revoke dialog. The only action left is the back
    // navigation in the top bar.
    if (encounter == null) {
        Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "任务规划", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }
    // profile may be null. Every later use goes through ?. or orEmpty, so a null profile gives
    // zero methods and zero gap domains instead of an exception.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // Only the first follow-up that matches this encounter is used. Tasks in any later follow-up
    // with the same encounter id are not shown.
    val followUp = state.followUps.firstOrNull { it.encounterId == encounterId }
    val tasks = followUp?.tasks.orEmpty()
    // doneCount feeds the top-bar pill, the overview tile and the progress bar. For example, 2
    // done out of 5 shows "2/5 已完成" in gold and a progress of 0.4.
    val doneCount = tasks.count { it.done }
    val methods = profile?.methods.orEmpty()
    val gapDomains = profile?.gapDomains.orEmpty()
    // 跟诊学徒只读：可查看、标记已阅，不可派发/编辑/撤回。
    val readOnly = state.session?.role == DoctorRole.APPRENTICE
    // 可选执行方式：本次处方的调理方式，去空去重。
    val methodNames = methods.map { it.name }.filter { it.isNotBlank() }.distinct()

    val editingId = remember { mutableStateOf<String?>(null) }   // null = 新建；否则编辑该任务
    // The form mode comes from formOpen together with editingId: open with a null id is create
    // mode, open with an id is edit mode.
    val formOpen = remember { mutableStateOf(false) }
    val formTitle = remember { mutableStateOf("") }
    val formMethod = remember { mutableStateOf("") }
    // The default due date is today plus 14 days, written by LocalDate.toString as yyyy-MM-dd. The
    // same default is applied again when a new form opens and when an edited task has a blank due
    // date.
    val formDue = remember { mutableStateOf(LocalDate.now().plusDays(14).toString()) }
    // Submit, revoke and reason validation all write to this one value. Null hides the banner, and
    // taskFeedbackIsError picks the risk or jade tone.
    val taskFeedback = remember { mutableStateOf<String?>(null) }
    val taskFeedbackIsError = remember { mutableStateOf(false) }
    // A non-null value opens the revoke dialog at the end of the screen. The captured task
    // supplies both the title shown and the id that is deleted.
    val pendingRevoke = remember { mutableStateOf<FollowUpTask?>(null) }
    val revokeReason = remember { mutableStateOf("") }
    // Form submit and revoke confirm share this flag. While either call is running, a second
    // submit or a second confirm is ignored.
    val saving = remember { mutableStateOf(false) }
    // This scope belongs to the composition. If the screen leaves composition during a call, the
    // coroutine is cancelled and saving and feedback are not updated.
    val scope = rememberCoroutineScope()

    // 派发或保存表单；结果以 null 表示成功，否则为错误文案。
    fun submit() {
        // saving is set to true before the launch, so a second tap that arrives before the call
        // returns stops here. Apprentice sessions never reach the model.
        if (saving.value || readOnly) return
        // The target id is captured at tap time. The create/update branch and the success text
        // follow the mode the user submitted, even if the form changes while the call runs.
        val targetId = editingId.value
        saving.value = true
        scope.launch {
            // The model call runs on the IO dispatcher. The state writes after it resume on the
            // scope's own dispatcher.
            val err = withContext(Dispatchers.IO) {
                if (targetId == null) {
                    model.createFollowUpTask(encounterId, formTitle.value, formMethod.value, formDue.value)
                } else {
                    model.updateFollowUpTask(targetId, formTitle.value, formMethod.value, formDue.value)
                }
            }
            // saving is cleared on both success and failure, so after an error the user can retry
            // with the form contents kept.
            saving.value = false
            // On success the form closes and editingId is reset, so the next new-task form starts
            // in create mode. On failure the form stays open and the error text becomes the
            // banner.
            if (err == null) {
                taskFeedback.value = if (targetId == null) "已派发到患者端，患者「今日任务」立即可见" else "任务已更新"
                taskFeedbackIsError.value = false
                formOpen.value = false
                editingId.value = null
            } else {
                taskFeedback.value = err
                taskFeedbackIsError.value = true
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // The top-bar pill is jade only when the list is non-empty and every task is done, for
        // example 3/3. An empty list shows "无任务" in gold rather than counting as complete.
        DoctorTopBar(
            title = "任务规划 · 执行",
            subtitle = "${encounter.patient.name} · ${profile?.stage?.label ?: "未进入阶段"}",
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = if (tasks.isEmpty()) "无任务" else "$doneCount/${tasks.size} 已完成",
                    tone = if (tasks.isNotEmpty() && doneCount == tasks.size) PillTone.Jade else PillTone.Gold,
                )
            },
        )

        // weight(1f) gives the scrolling column all the height left after the top bar and the
        // bottom action row, which keeps that row pinned to the bottom of the screen.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(modifier = Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            style = MaterialTheme.typography.titleMedium,
                            color = DoctorPalette.ink,
                        )
                        // The chief complaint is cut to two lines so a long complaint does not
                        // push the cards below it down.
                        Text(
                            encounter.chiefComplaint,
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                            maxLines = 2,
                        )
                    }
                }
            }

            // ---- 跟诊学徒：只读（可查看与标记已阅，不可派发/修改/撤回）----
            if (readOnly) {
                // This banner only tells the user about the limit. The actual limits come from the
                // readOnly checks on the edit buttons, the new-task button, the form and submit.
                InfoBanner(
                    "跟诊学徒为只读：可查看与标记已阅，不可派发、修改或撤回任务。",
                    tone = PillTone.Neutral,
                )
            }

            // ---- 概览（无 profile 时降为占位，不报错）----
            SectionCard(title = "执行概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile(
                        value = tasks.size.toString(),
                        label = "随访任务",
                        modifier = Modifier.weight(1f),
                    )
                    StatTile(
                        value = doneCount.toString(),
                        label = "已完成",
                        tone = PillTone.Jade,
                        modifier = Modifier.weight(1f),
                    )
                    // The gap tile is neutral when there is no profile, jade for zero gaps and
                    // risk otherwise. A missing profile's "0" therefore never looks like a clean
                    // result.
                    StatTile(
                        value = gapDomains.size.toString(),
                        label = "证据缺口",
                        tone = when {
                            profile == null -> PillTone.Neutral
                            gapDomains.isEmpty() -> PillTone.Jade
                            else -> PillTone.Risk
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "任务与患者端同步：派发后患者端可见，患者勾选后回传本页。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            // ---- 派发任务 ----
            SectionCard(
                title = "随访任务",
                trailing = {
                    StatusPill(
                        text = if (followUp == null) "未生成" else "剩余 ${followUp.remainDays} 天",
                        tone = if (followUp == null) PillTone.Neutral else PillTone.Gold,
                    )
                },
            ) {
                if (tasks.isNotEmpty()) {
                    tasks.forEach { task ->
                        // 已完成状态由患者端勾选后通过同步回传本页，只读展示。
                        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        task.title,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = DoctorPalette.inkSoft,
                                    )
                                    // The method and the due date are joined with " · ", and blank
                                    // parts are skipped. For example, method 安神 with a blank due
                                    // date shows just "安神". If both are blank the line is not
                                    // drawn.
                                    val meta = buildList {
                                        if (task.method.isNotBlank()) add(task.method)
                                        if (task.dueDate.isNotBlank()) add("截止 ${task.dueDate}")
                                    }.joinToString(" · ")
                                    if (meta.isNotBlank()) {
                                        Text(
                                            meta,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = DoctorPalette.gold,
                                        )
                                    }
                                    if (task.done) {
                                        // If doneAt is null, stamp is empty and the receipt reads
                                        // just "回执：患者已确认".
                                        val stamp = task.doneAt?.let { " · $it" } ?: ""
                                        Text(
                                            "回执：患者已确认$stamp",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = DoctorPalette.jade,
                                        )
                                    }
                                }
                                StatusPill(
                                    text = if (task.done) "已完成" else "待执行",
                                    tone = if (task.done) PillTone.Jade else PillTone.Neutral,
                                )
                            }
                            // 可写角色：按任务就地编辑/撤回（待执行任务才可改；已完成只读）。
                            if (!task.done && !readOnly) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // onClick 就地填表单（editingId 标记正在改哪条，formOpen 展开表单）。
                                    Text(
                                        "调整",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DoctorPalette.jade,
                                        modifier = Modifier
                                            .padding(top = 4.dp)
                                            .background(DoctorPalette.jadeSoft, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 10.dp, vertical = 4.dp)
                                            .clickable {
                                                // This copies the task into the form fields and
                                                // replaces anything the form held before, including
                                                // unsaved input for another task.
                                                editingId.value = task.id
                                                formTitle.value = task.title
                                                formMethod.value = task.method
                                                // A blank due date falls back to today plus 14 days,
                                                // so the date field never opens empty.
                                                formDue.value = task.dueDate.ifBlank { LocalDate.now().plusDays(14).toString() }
                                                // Old feedback is cleared so a previous banner is
                                                // not read as the result of this edit.
                                                taskFeedback.value = null
                                                taskFeedbackIsError.value = false
                                                formOpen.value = true
                                            },
                                    )
                                    // onClick 打开撤回原因对话框。
                                    Text(
                                        "撤回",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DoctorPalette.risk,
                                        modifier = Modifier
                                            .padding(top = 4.dp)
                                            .background(DoctorPalette.riskSoft, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 10.dp, vertical = 4.dp)
                                            .clickable {
                                                // The reason is reset so text typed for a task whose
                                                // dialog was dismissed is not reused for this one.
                                                taskFeedback.value = null
                                                pendingRevoke.value = task
                                                revokeReason.value = ""
                                            },
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    // Progress is the done count divided by the task count. For example, 1 of 4
                    // gives 0.25.
                    ThinProgress(progress = if (tasks.isEmpty()) 0f else doneCount.toFloat() / tasks.size)
                } else {
                    Text("本次就诊尚无随访任务。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        if (readOnly) "签署医案时可按模板生成随访任务。"
                        else "可点下方「派发新任务」自行添加；签署医案时也会按模板生成。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // When the create form is open, this button closes it. In any other case (form
                // closed, or a task being edited) it resets the fields and opens create mode,
                // which drops an edit in progress.
                if (!readOnly) {
                    GhostButton(
                        text = if (formOpen.value && editingId.value == null) "收起表单" else "派发新任务",
                        onClick = {
                            if (formOpen.value && editingId.value == null) {
                                formOpen.value = false
                            } else {
                                editingId.value = null
                                formTitle.value = ""
                                formMethod.value = ""
                                formDue.value = LocalDate.now().plusDays(14).toString()
                                taskFeedback.value = null
                                taskFeedbackIsError.value = false
                                formOpen.value = true
                            }
                        },
                    )
                }
            }

            // ---- 新建 / 调整任务表单 ----
            if (formOpen.value && !readOnly) {
                // The title follows editingId, so one card serves both creating and adjusting a
                // task.
                SectionCard(
                    title = if (editingId.value == null) "派发新任务" else "调整任务",
                    trailing = {
                        StatusPill(text = "患者端可见", tone = PillTone.Jade)
                    },
                ) {
                    DoctorField(
                        label = "任务内容（患者端原文展示）",
                        value = formTitle.value,
                        placeholder = "如：每晚睡前艾灸关元 10 分钟",
                        onValueChange = { formTitle.value = it },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    if (methodNames.isNotEmpty()) {
                        // Index 0, 不指定, stands for an empty method. Any other index stores that
                        // method's name.
                        val options = listOf("不指定") + methodNames
                        // indexOf returns -1 for a method that is not among the current options,
                        // such as free text or an older method. coerceAtLeast then highlights 不指定,
                        // while formMethod keeps its value until a pill is picked.
                        val selected = options.indexOf(formMethod.value).coerceAtLeast(0)
                        SegmentedPills(
                            options = options,
                            selected = selected,
                            onSelect = { index -> formMethod.value = if (index == 0) "" else options[index] },
                            scrollable = true,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    } else {
                        // With no prescribed methods to choose from, the method is typed as free
                        // text and may stay blank.
                        DoctorField(
                            label = "五法归属（选填）",
                            value = formMethod.value,
                            placeholder = "如：安神",
                            onValueChange = { formMethod.value = it },
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    // The field accepts any text. Nothing here parses the date; the string goes to
                    // the model exactly as typed.
                    DoctorField(
                        label = "截止日期（YYYY-MM-DD）",
                        value = formDue.value,
                        placeholder = "2026-11-24",
                        onValueChange = { formDue.value = it },
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Box(modifier = Modifier.weight(1f)) {
                            // Cancel closes the form but keeps the field values. The next new-task
                            // click resets them, and the next 调整 click refills them from a task.
                            GhostButton(
                                text = "取消",
                                onClick = {
                                    formOpen.value = false
                                    editingId.value = null
                                    taskFeedback.value = null
                                },
                            )
                        }
                        Box(modifier = Modifier.weight(1.4f)) {
                            // A click while saving still calls submit, but submit's guard ignores
                            // it. The label shows 提交中… until the call returns.
                            PrimaryButton(
                                text = when {
                                    saving.value -> "提交中…"
                                    editingId.value == null -> "派发"
                                    else -> "保存"
                                },
                                onClick = { submit() },
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        "派发后患者端「今日任务」立即可见；撤回只对未完成任务生效，已完成任务须保留回执。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            // The banner sits below the form and shows the latest message from submit, revoke or
            // reason validation.
            taskFeedback.value?.let { feedback ->
                InfoBanner(feedback, tone = if (taskFeedbackIsError.value) PillTone.Risk else PillTone.Jade)
            }

            // ---- 五法执行 ----
            SectionCard(
                title = "五法执行",
                trailing = {
                    StatusPill(
                        text = "${profile?.activeMethods?.size ?: 0} 法已建立",
                        tone = PillTone.Neutral,
                    )
                },
            ) {
                if (methods.isEmpty()) {
                    Text("服务端未返回五法方案。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                } else {
                    methods.forEach { method ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                method.name,
                                modifier = Modifier.width(36.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.ink,
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    method.action.ifBlank { method.role },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DoctorPalette.inkFaint,
                                )
                                // The bar uses method.ratio as given, while the text on the right
                                // shows the raw done/total counts.
                                ThinProgress(progress = method.ratio)
                            }
                            Text(
                                "${method.done}/${method.total}",
                                modifier = Modifier.width(38.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                    }
                }
            }

            // ---- 证据缺口（无 profile 时不按“无缺口”展示）----
            SectionCard(
                title = "证据缺口 · 建议补采",
                trailing = {
                    StatusPill(
                        text = if (profile == null) "未记录" else "${gapDomains.size} 项",
                        tone = when {
                            profile == null -> PillTone.Neutral
                            gapDomains.isEmpty() -> PillTone.Jade
                            else -> PillTone.Risk
                        },
                    )
                },
            ) {
                // There are three cases: no profile means the gaps are unknown, an empty list
                // means no gaps, and otherwise each gap domain is listed.
                if (profile == null) {
                    Text(
                        "服务端未返回该患者稳态数据；无法判断证据缺口，不按“无缺口”展示。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                } else if (gapDomains.isEmpty()) {
                    Text(
                        "已记录的四域数据未见缺口，无额外补采建议。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                } else {
                    gapDomains.forEach { domain ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                            Text(
                                "· ${domain.name}",
                                modifier = Modifier.width(96.dp),
                                style = MaterialTheme.typography.bodySmall,
                                color = DoctorPalette.risk,
                            )
                            Text(
                                domain.value.ifBlank { domain.plain },
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkSoft,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "以上为系统建议，不构成医嘱；是否补采由医师决定。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }

            if (markedRead.value) {
                InfoBanner("已标记已阅（仅本页状态，未写入审计）。", tone = PillTone.Jade)
            }
        }

        // ---- 底部操作栏 ----
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // This only sets the local flag behind the banner above. Nothing is sent to the
                // model.
                GhostButton(text = "标记已阅", onClick = { markedRead.value = true })
            }
            Box(modifier = Modifier.weight(1.3f)) {
                // This only calls the navigation callback. No task or form state goes with it.
                PrimaryButton(text = "前往诊后签署", onClick = { onOpenPost() })
            }
        }
    }

    // ---- 撤回任务：须填写原因 ----
    val revokeTarget = pendingRevoke.value
    // The dialog is drawn outside the main column, so it overlays the whole screen and exists only
    // while pendingRevoke is non-null.
    if (revokeTarget != null) {
        SecureAlertDialog(
            onDismissRequest = { pendingRevoke.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!saving.value) {
                            // With a blank reason the dialog stays open and nothing is sent; the
                            // message goes to the screen's shared feedback banner.
                            if (revokeReason.value.isBlank()) {
                                taskFeedback.value = "请填写撤回原因"
                                taskFeedbackIsError.value = true
                            } else {
                                // The dialog closes before the call starts. revokeTarget was
                                // captured above, so the id stays valid. The reason is read and
                                // trimmed inside the coroutine.
                                pendingRevoke.value = null
                                saving.value = true
                                scope.launch {
                                    val err = withContext(Dispatchers.IO) {
                                        model.deleteFollowUpTask(revokeTarget.id, revokeReason.value.trim())
                                    }
                                    saving.value = false
                                    if (err == null) {
                                        taskFeedback.value = "任务已撤回"
                                        taskFeedbackIsError.value = false
                                    } else {
                                        taskFeedback.value = err
                                        taskFeedbackIsError.value = true
                                    }
                                }
                            }
                        }
                    },
                ) {
                    Text("确认撤回")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingRevoke.value = null }) {
                    Text("取消")
                }
            },
            title = { Text("撤回任务") },
            text = {
                Column {
                    Text("撤回后患者端「今日任务」将不再显示「${revokeTarget.title}」。已确认完成的任务不可撤回。")
                    Spacer(modifier = Modifier.height(10.dp))
                    OutlinedTextField(
                        value = revokeReason.value,
                        onValueChange = { revokeReason.value = it.take(200) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("撤回原因") },
                        singleLine = true,
                    )
                    Text(
                        "原因会写入任务与审计，患者端可据此了解任务取消。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            },
        )
    }
}

// Withdraws the task on the IO dispatcher, then reports the outcome through the screen state.
internal suspend fun deleteTask(target: FollowUpTask, vm: DoctorViewModel, deleteReason: MutableState<String>, busy: MutableState<Boolean>, feedback: MutableState<String>, feedbackIsError: MutableState<Boolean>) {
    // The call runs on the IO dispatcher, and the reason is trimmed as it is read. This function
    // only sets busy back to false, so the caller sets it to true before calling.
    val localErr = withContext(Dispatchers.IO) {
        vm.deleteFollowUpTask(target.id, deleteReason.value.trim())
    }
    busy.value = false
    // The success text includes the task title; for example, title 艾灸 gives "已撤回：艾灸". A failure
    // shows the returned error text instead.
    feedback.value = if (localErr == null) "已撤回：" + target.title else localErr
    feedbackIsError.value = localErr != null
}

// Creates a new task when no target id is given, otherwise updates the existing one; returns the error, if any.
internal suspend fun submitFollowUpTask(targetId: String?, vm: DoctorViewModel, encounterId: String, formTitle: MutableState<String>, formMethod: MutableState<String>, formDue: MutableState<String>): String? {
    // There is no dispatcher switch here, so the model call runs on the caller's context. submit
    // wraps the same two calls in withContext(Dispatchers.IO).
    return if (targetId == null) {
        vm.createFollowUpTask(encounterId, formTitle.value, formMethod.value, formDue.value)
    } else {
        vm.updateFollowUpTask(targetId, formTitle.value, formMethod.value, formDue.value)
    }
}
