/*
 * Shows the agent's findings for one encounter and a dashboard across all encounters, as two
 * Compose screens driven by the same DoctorViewModel. Both collect `vm.state` and recompose
 * whenever it changes; neither keeps a copy of encounters, runs, captures or audits. User actions
 * call view-model methods (`runAgent`, `confirmAgentRun`, `setCaptureStatus`), and any string they
 * return lands in a local `msg` that is shown at the foot of the scrolling content. Moving to
 * other screens is left to the caller's callbacks. The monitor's counter cells are drawn by the
 * private `StatTile` helper.
 */
package com.vellatra.doctor.ui.feature.agent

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.design.tone
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AgentRun
import com.vellatra.doctor.data.AgentStatus
import com.vellatra.doctor.data.CaptureStatus
import com.vellatra.doctor.data.DoctorRole
import kotlinx.coroutines.launch

/**
 * Renders one encounter's agent run: a trigger button when no run exists, otherwise monitoring,
 * findings, pending capture tasks and next-step links, plus a pinned re-run bar at the bottom.
 */
@Composable
fun AgentScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenCapture: () -> Unit,
    onOpenTaskPlan: () -> Unit,
    onOpenReason: () -> Unit,
) {
    // `collectAsState` turns the view model's state into Compose state, so every lookup below is
    // redone on each emission.
    val state by vm.state.collectAsState()
    // `firstOrNull` means that if several encounters or runs share this id, only the first in list
    // order is shown; none found gives null.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val run = state.agentRuns.firstOrNull { it.encounterId == encounterId }
    // Capture session for this encounter; it may be null, and the supplement card checks for that.
    val session = state.captureFor(encounterId)
    // Plain `remember` rather than `rememberSaveable`, so the message and busy flag reset when the
    // screen leaves composition or the activity is recreated.
    val msgState = remember { mutableStateOf<String?>(null) }
    var msg by msgState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val scope = rememberCoroutineScope()

    // Unknown encounter id: show a bare top bar and notice, then return early so nothing below
    // dereferences the null encounter.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "主动感知与补采", onBack = onBack)
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // `takeLast(6)` returns the whole id when it has fewer than six characters, so short ids
        // are shown in full.
        DoctorTopBar(
            title = "主动感知与补采",
            onBack = onBack,
            subtitle = "${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}",
            trailing = {
                run?.let { StatusPill(it.status.label, tone = it.status.tone()) }
            },
        )
        // `weight(1f)` gives the scroll area all height left over, which keeps the re-run bar at
        // the end of the outer column fixed at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InfoBanner(
                "流程：检查证据 → 发现问题 → 生成补采任务 → 结果反馈。智能体只做整理与提示，诊断、处方与签署必须由医师本人完成。",
                tone = PillTone.Info,
            )

            // No run recorded yet, so the only action offered is starting the first run.
            if (run == null) {
                SectionCard(title = "尚未运行") {
                    Text(
                        "本次就诊还没有主动感知记录。运行后将扫描采集完整性、质量与 HDEB 缺口。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                    Spacer(Modifier.height(10.dp))
                    // `busy` is set before the launch and cleared after `runAgent` returns, so the
                    // button is disabled and its label changes for the duration of the call; a
                    // second tap cannot start another run meanwhile.
                    PrimaryButton(
                        text = if (busy) "正在扫描采集质量…" else "运行主动感知",
                        enabled = !busy,
                        onClick = {
                            busy = true
                            scope.launch {
                                // The returned string, which may be null, replaces any earlier
                                // message; a null result clears the message line. The run happens
                                // on IO and clears `busy` when it returns.
                                runAgentCoroutine(vm, encounterId, msgState, busyState)
                            }
                        },
                    )
                }
            } else {
                // A run exists. Its model name is shown as a neutral pill, and its status appears
                // both in the top bar and in this card's header row.
                SectionCard(
                    title = "运行监控",
                    trailing = { StatusPill(run.model, tone = PillTone.Neutral) },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(run.title, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink)
                            Text(
                                "运行尾号 ${run.id.takeLast(6)} · ${run.startedAt} · 耗时 ${run.duration}",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                        StatusPill(run.status.label, tone = run.status.tone())
                    }
                    Spacer(Modifier.height(8.dp))
                    // `progress` is treated as a fraction from 0 to 1 by both the bar and the
                    // percentage text below.
                    ThinProgress(progress = run.progress)
                    Spacer(Modifier.height(6.dp))
                    // `toInt()` truncates rather than rounds: a progress of 0.456 gives 45.6,
                    // shown as "45%", and 0.999 shows "99%".
                    Text(
                        "进度 ${(run.progress * 100).toInt()}% · 本机规则版本随运行快照固定；未接外部模型",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Steps are numbered from `idx + 1`, so the first step shows 1. The badge
                    // colour depends only on the step's state string.
                    run.steps.forEachIndexed { idx, st ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Matching is exact and case-sensitive. Any state other than "done",
                            // "blocked" or "wait", including unknown values, gets the faint
                            // colour.
                            val c = when (st.state) {
                                "done" -> DoctorPalette.jade
                                "blocked" -> DoctorPalette.risk
                                "wait" -> DoctorPalette.gold
                                else -> DoctorPalette.inkFaint
                            }
                            // `RoundedCornerShape(50)` is 50 percent rounding, which makes the 18
                            // dp square a circle.
                            Box(
                                Modifier.size(18.dp).clip(RoundedCornerShape(50)).background(c),
                                contentAlignment = Alignment.Center,
                            ) { Text("${idx + 1}", color = Color.White, style = MaterialTheme.typography.labelSmall) }
                            Spacer(Modifier.size(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(st.label, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                                Text(st.note, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                            }
                        }
                    }
                    // The confirm button is offered for every status except DONE, so RUNNING,
                    // WAITING and BLOCKED runs can all be confirmed from here.
                    if (run.status != AgentStatus.DONE) {
                        Spacer(Modifier.height(8.dp))
                        GhostButton("医师确认结果（不替代判断）") {
                            // Confirmation is called directly on the click, not in a coroutine,
                            // and its result goes to the same message line.
                            msg = vm.confirmAgentRun(run.id)
                        }
                    }
                }

                // Findings are plain strings listed in stored order. The header count is
                // `findings.size`, so an empty list shows "0 条" with no rows.
                SectionCard(
                    title = "发现问题",
                    trailing = { StatusPill("${run.findings.size} 条", tone = PillTone.Gold) },
                ) {
                    for (f in run.findings) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            Text("·", color = DoctorPalette.gold)
                            Spacer(Modifier.size(4.dp))
                            Text(f, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
                        }
                    }
                }

                // 补采任务（来自 Capture session 中 supplement 或未完成）
                SectionCard(
                    title = "补采任务",
                    trailing = { StatusPill("待补采", tone = PillTone.Gold) },
                ) {
                    // A task is listed while it is not yet DONE, whether or not it is flagged as a
                    // supplement, and a null session yields an empty list.
                    val tasks = session?.tasks?.filter { it.status != CaptureStatus.DONE } ?: emptyList()
                    // The two notices are mutually exclusive: a missing session takes priority
                    // over an empty task list. The forEach below then draws nothing in either
                    // case.
                    if (session == null) {
                        Text("未获取采集会话，无法判断待补采项。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    } else if (tasks.isEmpty()) {
                        Text("本次无待补采项。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                    }
                    tasks.forEach { t ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${t.code} ${t.title}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                                // Only RETAKE gets the quality-failure wording and the risk
                                // colour; every other listed status reads as a plain pending
                                // supplement.
                                Text(
                                    if (t.status == CaptureStatus.RETAKE) "质量不达标，需复采" else "待补采",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (t.status == CaptureStatus.RETAKE) DoctorPalette.risk else DoctorPalette.gold,
                                )
                            }
                            // Tapping marks the task DONE through the view model. The list then
                            // recomputes from the new state, and the task drops out because it no
                            // longer matches the filter.
                            Box(
                                Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(DoctorPalette.jadeSoft)
                                    .clickable { msg = vm.setCaptureStatus(encounterId, t.id, CaptureStatus.DONE) }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            ) { Text("补采完成", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade) }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    GhostButton("进入采集与交接", onClick = onOpenCapture)
                }

                // These buttons only call the navigation callbacks passed in; nothing is sent or
                // changed from this card.
                SectionCard(title = "下一步") {
                    Text(
                        "可将补采任务派发到患者端，或进入任务规划跟踪执行；不自动下发处方或诊断。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkSoft,
                    )
                    Spacer(Modifier.height(8.dp))
                    GhostButton("打开自主任务规划（发现 / 规划 / 跟踪 / 决策）", onClick = onOpenTaskPlan)
                    Spacer(Modifier.height(8.dp))
                    GhostButton("进入临床推理驾驶舱（证据 / 推理 / 方案）", onClick = onOpenReason)
                }

                // Shown only when the logged-in role is APPRENTICE; a null session hides it. It is
                // a notice and does not disable any control on this screen.
                if (state.session?.role == DoctorRole.APPRENTICE) {
                    InfoBanner("学徒可查看发现与补采任务，但不得确认结果或进入辨证。", tone = PillTone.Gold)
                }
            }

            // Every returned message uses the risk colour, whatever its content.
            msg?.let { Text(it, color = DoctorPalette.risk, style = MaterialTheme.typography.labelMedium) }
        }
        // The pinned bar appears only once a run exists, so the first run always starts from the
        // in-card button above.
        if (run != null) {
            Column(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
                // This path calls `runAgent` directly on the click and does not touch `busy`.
                PrimaryButton(text = "重新运行主动感知", onClick = {
                    msg = vm.runAgent(encounterId)
                })
            }
        }
    }
}

/**
 * Dashboard over all encounters, runs and audit events. It builds counters from the shared state,
 * lists each patient with their run status, lists risk-flagged audits, and opens a run through
 * `onOpenRun`.
 */
@Composable
fun AgentMonitorScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenRun: (AgentRun) -> Unit,
) {
    val state by vm.state.collectAsState()
    // Each status is counted over the full run list, so an encounter with several runs adds to the
    // counts once per run.
    val runningCount = state.agentRuns.count { it.status == AgentStatus.RUNNING }
    val waitCount = state.agentRuns.count { it.status == AgentStatus.WAITING }
    val blockedCount = state.agentRuns.count { it.status == AgentStatus.BLOCKED }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(title = "智能体运行监控", onBack = onBack, subtitle = "全链路可视 · 可追溯 · 待人工确认")
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Weights of 1f on all four tiles split the row into equal widths whatever the
                    // lengths of the values.
                    StatTile("今日患者", "${state.encounters.size}", Modifier.weight(1f))
                    StatTile("运行记录", "${state.agentRuns.size}", Modifier.weight(1f))
                    StatTile("运行中", "$runningCount", Modifier.weight(1f))
                    StatTile("待确认", "$waitCount", Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    StatTile("已阻断", "$blockedCount", Modifier.weight(1f))
                    // The anomaly tile uses the same `risk` filter as the warning card below, so
                    // the two numbers always agree.
                    StatTile("异常", "${state.audits.count { it.risk }}", Modifier.weight(1f))
                    StatTile("任务执行", "未接入", Modifier.weight(1f))
                    StatTile("数据安全", "未接入", Modifier.weight(1f))
                }
            }

            SectionCard(title = "设备与采集状态", trailing = { GhostButton("刷新", onClick = { }) }) {
                Text(
                    "采集会话、质量门与 HDEB 快照在多设备间同步（演示数据）；",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.inkSoft,
                )
            }

            SectionCard(title = "智能体运行状态", trailing = { GhostButton("刷新", onClick = { }) }) {
                Text("运行 / 待确认 / 已阻断状态见下方列表与进度条。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }

            // One row per encounter. Each row shows the first run whose `encounterId` matches, and
            // encounters without a run show "未运行".
            SectionCard(
                title = "患者实时队列",
                trailing = { StatusPill("${state.encounters.size} 人", tone = PillTone.Neutral) },
            ) {
                state.encounters.forEach { e ->
                    val r = state.agentRuns.firstOrNull { it.encounterId == e.id }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${e.patient.name} · ${e.patient.age}岁 · ${e.patient.tag}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                            Text(e.chiefComplaint, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 1)
                        }
                        // The label `when` lists null and four AgentStatus constants with no else
                        // branch, so adding a constant to AgentStatus stops this from compiling
                        // until it gets a label. The tone `when` below sends RUNNING and null to
                        // Neutral through its else branch.
                        val st = r?.status
                        StatusPill(
                            text = when (st) {
                                null -> "未运行"
                                AgentStatus.DONE -> "已生成"
                                AgentStatus.WAITING -> "待确认"
                                AgentStatus.BLOCKED -> "需补采"
                                AgentStatus.RUNNING -> "分析中"
                            },
                            tone = when (st) {
                                AgentStatus.DONE -> PillTone.Jade
                                AgentStatus.WAITING -> PillTone.Gold
                                AgentStatus.BLOCKED -> PillTone.Risk
                                else -> PillTone.Neutral
                            },
                        )
                    }
                }
            }

            // The header count and the card body each filter `audits` on their own, and both use
            // the same `risk` predicate.
            SectionCard(
                title = "异常预警",
                trailing = {
                    val n = state.audits.count { it.risk }
                    StatusPill("$n 条", tone = if (n > 0) PillTone.Risk else PillTone.Neutral)
                },
            ) {
                val risks = state.audits.filter { it.risk }
                // The empty case shows a notice, and the forEach that follows draws nothing.
                if (risks.isEmpty()) {
                    Text("未记录异常事件；未记录不代表不存在。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
                }
                // Events appear in the order they are stored in `state.audits`; no sorting is
                // applied.
                risks.forEach { ev ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.riskSoft)
                            .padding(8.dp),
                    ) {
                        Text("${ev.action} · ${ev.at}", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.risk)
                        Text(ev.detail, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
                    }
                }
            }

            SectionCard(
                title = "运行列表",
                trailing = { GhostButton("查看全部", onClick = { }) },
            ) {
                // Tapping a row hands the whole `AgentRun` to the caller. `clip` comes before
                // `clickable`, so the ripple is confined to the rounded corners.
                state.agentRuns.forEach { run ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenRun(run) }
                            .background(DoctorPalette.inkWash)
                            .padding(10.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${run.patientName} · ${run.title}", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
                                Text(
                                    "${run.kind} · ${run.startedAt} · ${run.model}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = DoctorPalette.inkFaint,
                                )
                            }
                            StatusPill(run.status.label, tone = run.status.tone())
                        }
                        Spacer(Modifier.height(6.dp))
                        ThinProgress(progress = run.progress)
                    }
                }
            }

            Text(
                "运行记录须绑定模型版本、知识版本、输入证据哈希、医师确认人与任务执行回执。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
    }
}

/**
 * Draws one counter cell, value above label. The caller's modifier is applied first, so a weight
 * passed in sets the width before clipping, background and padding are added.
 */
@Composable
private fun StatTile(label: String, value: String, modifier: Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.jadeSoft)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.jade)
        Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    }
}
