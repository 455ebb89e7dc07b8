/*
 * Renders the operations screen for medical devices and data from a single view-model state
 * snapshot. The screen shows a load-status row, a data-quality card, one card per device and a
 * candidate-case review card for one specific device, followed by fixed informational cards. Every
 * button funnels into the local `info` string, and a non-null `info` opens one shared alert
 * dialog. Candidate confirm and return actions only set that dialog message and call nothing on
 * the view model. The only view-model call is the audit record made when the screen first enters
 * composition.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AiCandidate
import com.vellatra.doctor.data.AiDevice
import com.vellatra.doctor.data.DoctorRole

/** 医疗设备与数据：设备接入 + 采集质量 + 医案候选与回流 + 采集与训练边界。 */
@Composable
fun AiDevicesScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenKnowledge: () -> Unit,
    onOpenMe: () -> Unit,
) {
    // Collecting the flow as Compose state makes every emission recompose the screen, so busy,
    // error, quality and device lists always reflect the latest snapshot.
    val state by vm.state.collectAsState()
    val session = state.session
    // A null session makes the comparison false, so a signed-out or unloaded session is treated as
    // non-apprentice here.
    val isApprentice = session?.role == DoctorRole.APPRENTICE
    // Holds the message for the single shared dialog: null means no dialog, any string shows one.
    // Plain `remember` does not survive a configuration change, so an open dialog closes on
    // rotation.
    var info by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, the audit is recorded once each time the screen enters composition, not on
    // every recomposition caused by state updates.
    LaunchedEffect(Unit) { vm.recordAudit("查看设备与数据", "医疗设备", "ops devices") }
    // The Column holds only the top bar and the list. The dialog is drawn after it so it overlays
    // the whole screen.
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(title = "医疗设备与数据", subtitle = "设备接入 · 采集质量 · 数据回流", onBack = onBack)
        // `weight(1f)` gives the list all height left under the top bar so it scrolls inside it
        // instead of measuring unbounded.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Always the first row, so loading, error and cache-time feedback shows even when
            // every list below is empty.
            item { OpsDataStatus(state.busy, state.error, state.opsCachedAt) }
            // 眼镜未配对真实设备，本屏如实标"未接入真数据"，不伪造眼镜会话。
            item {
                // The status pill and text are fixed and do not read any device state.
                SectionCard(title = "智能识别眼镜", trailing = { StatusPill("未接入", PillTone.Risk) }) {
                    Text(
                        "智能识别眼镜 — 未接入真数据：未配对真实设备，本 App 不展示在线眼镜会话证据，"
                            + "也不预留左右眼/设备配对入口。后续一旦配对真设备，将在此如实展示会话证据与传回的视频/图像/识别证据。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // 采集质量指标（可用率/可疑/样本/失败原因）
            if (state.opsDeviceQuality.isNotEmpty()) {
                // The whole quality section is one lazy item, so all quality rows compose together
                // rather than lazily one by one.
                item {
                    SectionCard(
                        title = "采集质量 · 近 7 天",
                        trailing = { StatusPill("服务端回传", PillTone.Info) },
                    ) {
                        // The index is kept only to decide whether a gap follows the row.
                        state.opsDeviceQuality.forEachIndexed { i, q ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        q.label, color = DoctorPalette.ink,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    // Sample, suspect and vendor-derived counts are printed as
                                    // given. Nothing here derives availability from them.
                                    Text(
                                        "样本 ${q.total} · 可疑 ${q.suspect} · 厂商推算 ${q.vendorDerived}",
                                        color = DoctorPalette.inkFaint,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                // Availability picks both label and tone. For example, 95 shows
                                // "可用率 95%" in Jade, 90 is still Jade, 75 and 70 are Gold, 69 is
                                // Risk. Null shows the no-sample label in Neutral instead of a
                                // percentage.
                                StatusPill(
                                    text = q.availability?.let { "可用率 $it%" } ?: "无样本",
                                    tone = when {
                                        q.availability == null -> PillTone.Neutral
                                        q.availability >= 90 -> PillTone.Jade
                                        q.availability >= 70 -> PillTone.Gold
                                        else -> PillTone.Risk
                                    },
                                )
                            }
                            // The failure-reason line appears only when there are reasons, joined
                            // as "reason count" pairs, e.g. two entries give "失败原因 · A 3 · B 1".
                            if (q.reasons.isNotEmpty()) {
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    "失败原因 · " + q.reasons.joinToString(" · ") { "${it.reason} ${it.count}" },
                                    color = DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // Only rows before the last get a 10dp gap, so the card does not end
                            // with extra space before its footer.
                            if (i != state.opsDeviceQuality.lastIndex) Spacer(Modifier.height(10.dp))
                        }
                        // The footer note explains the availability formula and is always shown
                        // under the rows.
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "可用率 = 合格样本 / 总样本；缺失与可疑一律计为未合格，不补造为正常。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // 设备清单
            if (state.opsDevices.isEmpty()) {
                // When the device list is empty a single placeholder line replaces the device
                // cards. The candidate section below then also stays hidden, since it needs a
                // device from this list.
                item {
                    Text(
                        "暂无设备清单。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Each device becomes its own lazy item with no key, so items are tracked by position
            // in the list.
            state.opsDevices.forEach { d ->
                item { DeviceCard(d, onInfo = { info = it }) }
            }
            // 医案候选与回流（候选须医师核对，不自动入案）
            run {
                // Only the first device whose id equals the literal "dev-case" feeds the candidate
                // section. Candidates of any other device are never shown here.
                val caseDevice = state.opsDevices.firstOrNull { it.id == "dev-case" }
                // The section is skipped unless that device exists and has at least one candidate
                // or a pipeline. A device with neither produces no empty card.
                if (caseDevice != null && (caseDevice.candidates.isNotEmpty() || caseDevice.pipeline != null)) {
                    item {
                        SectionCard(
                            title = "医案候选与回流",
                            trailing = { StatusPill("待医师核对", PillTone.Gold) },
                        ) {
                            // `Row` returns Unit, which is non-null, so the elvis fallback text
                            // shows only when `pipeline` itself is null.
                            caseDevice.pipeline?.let { p ->
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                    // The five counts are laid out in a fixed order, each in an
                                    // equal-weight tile, so the tiles share the row width evenly.
                                    listOf(
                                        "采集" to p.collected,
                                        "候选" to p.drafted,
                                        "待签" to p.pendingSign,
                                        "已签" to p.signed,
                                        "回流" to p.rwd,
                                    ).forEach { (label, value) ->
                                        Column(
                                            Modifier.weight(1f)
                                                .clip(RoundedCornerShape(10.dp))
                                                .background(DoctorPalette.inkWash)
                                                .padding(vertical = 8.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            // The count is printed as-is. Zero shows "0" rather
                                            // than a placeholder.
                                            Text(
                                                "$value",
                                                color = DoctorPalette.jade,
                                                style = MaterialTheme.typography.titleMedium,
                                            )
                                            Text(
                                                label,
                                                color = DoctorPalette.inkFaint,
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                    }
                                }
                            } ?: Text(
                                "未接入：模型服务就绪后显示采集与回流计数。",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // A fixed gap separates the pipeline block, or its fallback text, from
                            // the candidate rows.
                            Spacer(Modifier.height(10.dp))
                            // Confirm and return only replace `info`. Apprentices get the same
                            // read-only message for both, while other roles get a per-candidate
                            // message. Detail shows the candidate's note, so an empty note opens a
                            // dialog with no body text.
                            caseDevice.candidates.forEachIndexed { i, c ->
                                CandidateRow(
                                    candidate = c,
                                    onConfirm = {
                                        info = if (isApprentice)
                                            "跟诊学徒只读：候选医案须由国医大师确认入案。"
                                        else
                                            "${c.patientName} 的候选已在本页标记；未写入医案，须送诊后人工核对。"
                                    },
                                    onReturn = {
                                        info = if (isApprentice)
                                            "跟诊学徒只读：候选医案须由国医大师确认入案。"
                                        else
                                            "已在本页退回；候选不进入医案，原因仅停留当前页面。"
                                    },
                                    onViewDetail = {
                                        info = c.note
                                    },
                                )
                                // Same last-index rule as the quality rows: gaps only between
                                // candidates.
                                if (i != caseDevice.candidates.lastIndex) Spacer(Modifier.height(8.dp))
                            }
                            // The boundary notice always closes the candidate card, whether or not
                            // any candidates were listed.
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "AI 只整理证据与候选，不生成诊断、证型结论、处方或剂量；签署必须由医师本人完成，未确认候选不得入案。",
                                color = DoctorPalette.gold,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.fillMaxWidth()
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(DoctorPalette.goldSoft)
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            )
                        }
                    }
                }
            }
            // Static card: the four labels are joined with " · " and nothing reads state.
            item {
                SectionCard(title = "数字化赋能 ED", trailing = { StatusPill("下一阶段", PillTone.Neutral) }) {
                    Text(
                        listOf("病历即时语音", "核实问询", "辅助诊断提示", "AI初筛").joinToString(" · "),
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Static card with fixed text. It does not depend on any device or pipeline data.
            item {
                SectionCard(title = "智能阅片 · 本项目技术", trailing = { StatusPill("AI 底座", PillTone.Neutral) }) {
                    Text(
                        "大模型 qwen3.6-vl + CAD 算法 · 覆盖脑卒中/缺血性卒中/心律失常/心血管风险 等 10+ 分类，含预判关键帧与诊读日记模板；中央-边缘两级架构满足隐私合规。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // A small gap separates the main description from the lower note.
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "线索能力：用药安全评估 · 干预效果预测 · ED 灌注量修正 — 带来源、更新时间、可信区间与免责说明，由医师确认采纳。",
                        color = DoctorPalette.gold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Lists four fixed boundary rules, then two buttons that hand navigation back to the
            // caller.
            item {
                SectionCard(title = "采集与训练边界", trailing = { StatusPill("不默认训练", PillTone.Jade) }) {
                    listOf(
                        "临床原始医案不默认用于教学或模型训练",
                        "采集前显式告知用途，可随时暂停或撤回",
                        "厂商推算值与实测值分列标记，不混为一条结论",
                        "设备异常、样本不足与未采集均显示为“未知”，不等于正常",
                    ).forEachIndexed { i, p ->
                        Row(verticalAlignment = Alignment.Top) {
                            // A 5dp rounded dot acts as the bullet mark for each rule.
                            Box(
                                Modifier.width(5.dp).height(5.dp)
                                    .clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(DoctorPalette.jade)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(p, Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        }
                        // The list has four entries, so index 3 is the last and gets no trailing
                        // gap.
                        if (i != 3) Spacer(Modifier.height(6.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    // Each button is wrapped in an equal-weight Box so both take half the row
                    // regardless of label length.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) {
                            GhostButton("真实世界数据", onClick = onOpenKnowledge)
                        }
                        Box(Modifier.weight(1f)) {
                            GhostButton("隐私与授权", onClick = onOpenMe)
                        }
                    }
                }
            }
            // A trailing spacer item adds room at the end of the list beyond the content padding.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
    // Both the confirm button and dismiss request clear `info`, which removes the dialog on the
    // next recomposition. Setting a new message while one is shown simply replaces its text.
    info?.let { msg ->
        SecureAlertDialog(
            onDismissRequest = { info = null },
            confirmButton = {
                TextButton(onClick = { info = null }) { Text("知道了") }
            },
            title = { Text("设备与队列") },
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }
}

/**
 * Draws one device card: status pill, kind, wrapping capability chips, the daily summary, a
 * governance note and an info button. The button only reports a message upward through `onInfo`,
 * which the screen turns into its dialog.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeviceCard(device: AiDevice, onInfo: (String) -> Unit) {
    // Tone follows exact status strings. Any status not listed, including an empty one, falls to
    // Gold.
    val tone = when (device.status) {
        "可用" -> PillTone.Jade
        "研发规划" -> PillTone.Neutral
        "未接入" -> PillTone.Risk
        else -> PillTone.Gold
    }
    SectionCard(title = device.name, trailing = { StatusPill(device.status, tone) }) {
        Text(device.kind, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(8.dp))
        // FlowRow wraps the chips onto new lines when they exceed the card width, with 6dp between
        // chips and 4dp between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            device.capabilities.forEach { c ->
                Text(
                    c,
                    color = DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(DoctorShape.tag))
                        .background(DoctorPalette.inkWashStrong)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // Shown as plain text even when empty, which leaves only the surrounding spacers.
        Text(device.today, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        Text(
            device.governance,
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(DoctorPalette.goldSoft)
                .padding(horizontal = 10.dp, vertical = 8.dp),
        )
        Spacer(Modifier.height(8.dp))
        // The message is built from the device name alone. No quality or queue data is fetched.
        GhostButton("查看采集质量与队列", onClick = {
            onInfo(device.name + " 的采集质量与队列由设备域服务端回传。")
        })
    }
}

/**
 * Draws one candidate with its name, source, status pill, summary and evidence line. It also
 * chooses which action buttons appear from the exact status string, leaving what each action does
 * to the caller's lambdas.
 */
@Composable
private fun CandidateRow(
    candidate: AiCandidate,
    onConfirm: () -> Unit,
    onReturn: () -> Unit,
    onViewDetail: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.inkWash)
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(candidate.patientName, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.width(6.dp))
            Text(candidate.source, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            // Unrecognised statuses get a Neutral pill, and their text is still shown unchanged.
            StatusPill(
                text = candidate.status,
                tone = when (candidate.status) {
                    "待医师确认" -> PillTone.Gold
                    "已入案待签" -> PillTone.Info
                    "证据不足" -> PillTone.Risk
                    else -> PillTone.Neutral
                },
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(candidate.summary, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        Text(
            "证据 ${candidate.evidenceCount} 条 · ${candidate.note}",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(8.dp))
        // Only "待医师确认" offers confirm and return. "已入案待签" offers a case view, and any other status
        // falls back to the evidence button, so an unknown status can never reach confirm.
        when (candidate.status) {
            "待医师确认" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) { PrimaryButton("确认入案", onClick = onConfirm) }
                Box(Modifier.weight(1f)) { GhostButton("退回", onClick = onReturn) }
            }
            "已入案待签" -> GhostButton("查看医案", onClick = onViewDetail)
            else -> GhostButton("查看证据与原因", onClick = onViewDetail)
        }
    }
}

/**
 * Draws a rounded tile with a title above a caption on the wash background. The caller's modifier
 * is applied before the clip and padding, so the caller controls size and placement while the tile
 * keeps its own inner spacing.
 */
@Composable
private fun GlassesTile(title: String, caption: String, modifier: Modifier = Modifier) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(DoctorPalette.inkWash)
            .padding(12.dp),
    ) {
        Text(title, color = DoctorPalette.ink, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        Text(caption, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}
