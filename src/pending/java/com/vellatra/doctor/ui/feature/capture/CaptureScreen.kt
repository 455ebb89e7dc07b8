package com.vellatra.doctor.ui.feature.capture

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CaptureStatus
import com.vellatra.doctor.data.CaptureTask
import com.vellatra.doctor.data.ConsentPurpose

import kotlinx.coroutines.launch

/**
 * 采集与交接：展示采集清单、分项授权与设备降级说明，
 * 提交前弹窗核对，提交后隐藏任务操作并交由大师依诊。
 */
@Composable
fun CaptureScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenConsent: () -> Unit,
    onOpenAgent: () -> Unit,
    onSubmitted: () -> Unit = {},
    onOpenOffline: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val session = state.captureFor(encounterId)
    val consents = state.consentsFor(encounterId)
    // These are held with remember, not rememberSaveable, so the error, open dialog and busy flags
    // reset if the composition is recreated.
    var captureError by remember { mutableStateOf<String?>(null) }
    var submitDialog by remember { mutableStateOf(false) }
    var scanning by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Both the encounter and the capture session must exist. Everything below dereferences them,
    // so the function returns early after this placeholder.
    if (encounter == null || session == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "采集与交接", onBack = onBack)
            Text(
                "就诊或采集会话不存在。",
                Modifier.padding(20.dp),
                color = DoctorPalette.inkFaint,
            )
        }
        return
    }

    val total = session.tasks.size
    val done = session.doneCount
    val blocked = session.blockedCount
    // Counts only optional purposes that are granted; required purposes never add to the pill.
    val consentedOptional = consents.count { !it.purpose.required && it.granted }
    // Shows only when a task with code "A04" is DONE and no AUDIO consent is granted. A missing
    // AUDIO entry counts as not granted here.
    val audioMissing = session.tasks.any { it.code == "A04" && it.status == CaptureStatus.DONE } &&
        consents.none { it.purpose == ConsentPurpose.AUDIO && it.granted }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "采集与交接",
            subtitle = "${encounter.patient.name} · 就诊号尾号 ${encounter.id.takeLast(6)}",
            onBack = onBack,
            trailing = {
                StatusPill(
                    when {
                        // Submitted takes precedence over offline, so a session that is both shows
                        // "已提交". The tone below uses the same order.
                        session.submitted -> "已提交"
                        session.offline -> "离线暂存"
                        else -> "待提交"
                    },
                    when {
                        session.submitted -> PillTone.Jade
                        session.offline -> PillTone.Gold
                        else -> PillTone.Info
                    },
                )
            },
        )

        // weight(1f) gives the scroll area the remaining height, so the submit bar below stays
        // pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 聚合概览
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "采集与交接清单",
                            style = MaterialTheme.typography.titleMedium,
                            color = DoctorPalette.ink,
                        )
                        Text(
                            "已完成 $done/$total · 必需未完成 $blocked 项",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                    }
                    StatusPill("分项授权 $consentedOptional 项", PillTone.Gold)
                }
                Spacer(Modifier.height(8.dp))
                // Guards the division when the session has no tasks. For example, 3 done of 4
                // gives 0.75, and 0 tasks gives 0 instead of NaN.
                ThinProgress(progress = if (total == 0) 0f else done / total.toFloat())
                Spacer(Modifier.height(8.dp))
                // first() throws NoSuchElementException if the list has no entry for that purpose,
                // so consentsFor must always return AUDIO, IMAGE and PULSE entries or this screen
                // crashes.
                Text(
                    "授权：录音 ${consents.first { it.purpose == ConsentPurpose.AUDIO }.let { if (it.granted) "已授权" else "未授权" }} · " +
                        "影像 ${consents.first { it.purpose == ConsentPurpose.IMAGE }.let { if (it.granted) "已授权" else "未授权" }} · " +
                        "脉波 ${consents.first { it.purpose == ConsentPurpose.PULSE }.let { if (it.granted) "已授权" else "未授权" }}",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkSoft,
                )
                Spacer(Modifier.height(8.dp))
                GhostButton("查看 / 调整分项同意", onClick = onOpenConsent)
            }

            if (audioMissing) {
                InfoBanner(
                    "录音已采集但授权已撤回：不得继续使用该录音，请删除未使用片段或重新取得授权。",
                    tone = PillTone.Risk,
                )
            }

            if (session.offline) {
                InfoBanner(
                    "离线采集：界面可继续记录，结果暂存本机；恢复在线后需重新提交采集。离线不影响人工降级继续诊疗，但不得伪造已采集。",
                    tone = PillTone.Gold,
                )
            }

            // 采集清单
            SectionCard(
                title = "采集任务",
                trailing = {
                    Text(
                        "点按标记",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                session.tasks.forEach { task ->
                    CaptureTaskRow(
                        task = task,
                        submitted = session.submitted,
                        onStatusChange = { status ->
                            captureError = vm.setCaptureStatus(encounterId, task.id, status)
                        },
                        onSkip = {
                            // 跳过仅对非必需项显示
                            captureError = vm.setCaptureStatus(
                                encounterId,
                                task.id,
                                CaptureStatus.SKIPPED,
                            )
                        },
                    )
                }
            }

            // 设备与降级说明
            SectionCard(title = "设备与降级") {
                // These hints are fixed text and are not read from device or permission state.
                val devices = listOf(
                    "相机" to "未申请 · 拒权后改用人工描述并标注「未校准」",
                    "麦克风" to "未申请 · 拒权后关闭转写，改为手写事实确认",
                    "蓝牙脉波" to "未连接 · 断连时标记「脉象缺采」不推断",
                    "前台服务" to "未启用 · 长时采集需声明用途",
                )
                devices.forEach { (name, hint) ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text(name, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                        Text(hint, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("离线采集模式", style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
                        Text(
                            if (session.offline) "结果暂存本机，恢复在线后需重新提交" else "未设为离线：提交采集时写入服务端，网络失败会报错",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                    }
                    // The toggle does not flip local state; the new value arrives through
                    // vm.state.
                    DoctorToggle(checked = session.offline, onCheckedChange = { vm.toggleOffline(encounterId) })
                }
                session.lastSyncAt?.let {
                    Text(
                        "最近同步：$it",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    "异常中断与安全接管（离线 / 设备 / 应急）",
                    onClick = onOpenOffline,
                )
            }

            // 主动感知入口
            SectionCard(title = "主动感知") {
                Text(
                    "由智能体扫描采集完整性、质量与缺口，生成补采任务；AI 只提示，不诊断、不签署。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.inkSoft,
                )
                Spacer(Modifier.height(8.dp))
                GhostButton(
                    if (scanning) "正在扫描采集质量…" else "运行主动感知 / 查看补采",
                    enabled = !scanning,
                    onClick = {
                        if (!scanning) {
                            scanning = true
                            scope.launch {
                                // The result overwrites captureError, so a scan that returns null
                                // also clears an earlier message.
                                val error = vm.scanCapture(encounterId)
                                captureError = error
                                scanning = false
                                // The agent screen opens only after a scan with no error.
                                if (error == null) onOpenAgent()
                            }
                        }
                    },
                )
            }

            if (session.submitted) {
                InfoBanner(
                    "已提交大师依诊${session.lastSyncAt?.let { " · $it" } ?: " · 待联网回传"}。学徒不得进入诊中会话；如需补采，等待大师下发任务。",
                    tone = PillTone.Jade,
                )
            }

            // Comparing with true treats a null session or role as not master.
            if (state.session?.role?.canActAsMaster == true) {
                InfoBanner(
                    "当前为大师视角：可直接复核采集、发起补采与更正，但采集质量仍以原件为准。",
                    tone = PillTone.Info,
                )
            }

            captureError?.let {
                Text(
                    it,
                    color = DoctorPalette.risk,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            Text(
                "任务状态仅保存在本机内存；相机、麦克风、BLE 与原件哈希未接入。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // After submission the bar is removed, and task rows also hide their actions through the
        // submitted flag.
        if (!session.submitted) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(DoctorPalette.card)
                    .padding(16.dp),
            ) {
                PrimaryButton(
                    text = if (blocked > 0) "提交前核对（缺 $blocked 项必需）" else "提交前核对并交接",
                    onClick = { submitDialog = true },
                )
            }
        }
    }

    if (submitDialog) {
        SecureAlertDialog(
            onDismissRequest = { submitDialog = false },
            confirmButton = {
                TextButton(
                    enabled = !submitting,
                    onClick = {
                        if (!submitting) {
                            // The dialog closes and submitting is set before the coroutine starts,
                            // so a second tap in the same frame is ignored even before the
                            // disabled state recomposes.
                            submitDialog = false
                            submitting = true
                            scope.launch {
                                // The dialog only warns when blocked > 0; confirm is still enabled
                                // here, so any refusal can only come back as the returned error
                                // string.
                                val error = vm.submitCapture(encounterId)
                                captureError = error
                                submitting = false
                                // The screen leaves only on success; on failure it stays and shows
                                // the error in the scroll area.
                                if (error == null) onSubmitted()
                            }
                        }
                    },
                ) {
                    Text(if (submitting) "提交中…" else "确认提交")
                }
            },
            dismissButton = {
                TextButton(onClick = { submitDialog = false }) { Text("返回核对") }
            },
            title = { Text("确认提交采集？") },
            text = {
                Column {
                    Text("· 每项已核对来源、采集时间与质量", style = MaterialTheme.typography.bodySmall)
                    Text("· 不合格项已标记「需复采」，未伪造为合格", style = MaterialTheme.typography.bodySmall)
                    Text("· 录音/影像/脉波均在授权有效期内", style = MaterialTheme.typography.bodySmall)
                    Text("· 缺口已显式保留，交由大师判断", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (blocked > 0) "仍有 $blocked 项必需采集未完成，提交将被拒绝。"
                        else "提交后进入大师依诊；学徒不得签署或开方。",
                        style = MaterialTheme.typography.labelSmall,
                        color = if (blocked > 0) DoctorPalette.risk else DoctorPalette.gold,
                    )
                }
            },
        )
    }
}

/**
 * One checklist row showing the flags, status, hint and quality line. Actions are shown only while
 * not submitted.
 */
@Composable
private fun CaptureTaskRow(
    task: CaptureTask,
    submitted: Boolean,
    onStatusChange: (CaptureStatus) -> Unit,
    onSkip: () -> Unit,
) {
    // This when is an expression, so it must cover every CaptureStatus. Adding a status fails to
    // compile until a tone is chosen.
    val tone = when (task.status) {
        CaptureStatus.DONE -> PillTone.Jade
        CaptureStatus.RETAKE -> PillTone.Risk
        CaptureStatus.SKIPPED -> PillTone.Neutral
        CaptureStatus.PENDING -> PillTone.Gold
    }
    // The first padding spaces rows outside the rounded background; the second padding is inside
    // it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.inkWash)
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                task.title,
                Modifier.weight(1f),
                color = DoctorPalette.ink,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (!task.required) {
                StatusPill("可选", PillTone.Neutral)
                Spacer(Modifier.size(4.dp))
            }
            if (task.supplement) {
                StatusPill("补采", PillTone.Gold)
                Spacer(Modifier.size(4.dp))
            }
            StatusPill(task.status.label, tone)
        }
        Text(
            task.hint,
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        task.quality?.let {
            Text(
                "质量：$it${task.updatedAt?.let { t -> " · $t" }.orEmpty()}",
                color = if (task.status == CaptureStatus.RETAKE) DoctorPalette.risk else DoctorPalette.jade,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (!submitted) {
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                when (task.status) {
                    // A DONE task can only move to RETAKE from here, never straight to SKIPPED or
                    // PENDING.
                    CaptureStatus.DONE -> TaskAction("标记需复采") { onStatusChange(CaptureStatus.RETAKE) }
                    // RETAKE, SKIPPED and PENDING can all be marked done again. A skipped optional
                    // task can be reverted this way.
                    CaptureStatus.RETAKE, CaptureStatus.SKIPPED, CaptureStatus.PENDING -> {
                        TaskAction("标记已采集") { onStatusChange(CaptureStatus.DONE) }
                        if (!task.required) {
                            TaskAction("跳过") { onSkip() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A small rounded tap target. Clip comes before background and clickable so the fill and ripple
 * follow the corners. Padding comes after clickable so the padded area is tappable.
 */
@Composable
private fun TaskAction(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(DoctorPalette.jadeSoft)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(label, color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
    }
}
