package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.InstrumentHypothesis
import com.vellatra.doctor.data.InstrumentMethodTask
import com.vellatra.doctor.data.InstrumentProjection
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 假设复核可选的状态：服务端状态码 → 显示文字。 */
private val reviewChoices = listOf("reviewed" to "已复核", "rejected" to "已排除")

/**
 * 医案仪主线：五环（采集→理解→方案→追踪→沉淀）、三层（总神 / 轴神 / 藏神）、四域缺口与五法任务。
 * 投影由服务端给出（vm.loadInstrumentAsync）；未取到时用本地档案兜底（[LocalInstrumentRing]），只给出入口、不做结论。
 */
@Composable
fun InstrumentScreen(
    model: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit,
    onNavigateCapture: (String) -> Unit,
    onNavigateState: (String) -> Unit,
    onNavigateHdeb: (String) -> Unit,
    onNavigatePlan: (String) -> Unit,
    onNavigateSteady: (String) -> Unit,
    onNavigateRecords: () -> Unit,
    onNavigateCockpit: (String) -> Unit,
) {
    val state by model.state.collectAsState()
    val projection = state.instrumentProjections[subjectId]
    val loading = subjectId in state.instrumentLoading
    val error = state.instrumentErrors[subjectId]
    val profile = OpsProjection.profile(state.opsProfiles, subjectId)
    val scope = rememberCoroutineScope()
    val gapMessage = remember { mutableStateOf("") }
    val gapMessageTone = remember { mutableStateOf(PillTone.Jade) }
    var reviewing by remember { mutableStateOf<InstrumentHypothesis?>(null) }
    var reviewStatus by remember { mutableStateOf(reviewChoices.first().first) }
    var reviewNote by remember { mutableStateOf("") }

    LaunchedEffect(subjectId) {
        model.recordAudit("查看医案仪", profile?.name ?: "未知患者", "subject=$subjectId")
        model.loadInstrumentAsync(subjectId)
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医案仪主线", profile?.let { "${it.name} · ${projection?.stage ?: it.stage.label}" } ?: "采集 → 理解 → 方案 → 追踪 → 沉淀", onBack)
        LazyColumn(
            Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (loading && projection == null) item { LoadingState("正在读取五环投影…") }
            if (error != null) item { InfoBanner("五环投影未取到：$error", PillTone.Risk) }
            if (gapMessage.value.isNotBlank()) item { InfoBanner(gapMessage.value, gapMessageTone.value) }
            if (projection == null) {
                // 服务端投影不可用：本地兜底，只给出各环入口
                if (!loading) {
                    item {
                        val rings = localRings(state, subjectId, onNavigateCapture, onNavigateState, onNavigatePlan, onNavigateSteady, onNavigateRecords)
                        SectionCard(title = "五环 · 本地", trailing = ComposableSingletonsInstrumentScreen.localFallbackPill) {
                            rings.forEach { LocalRingRow(it) }
                            Spacer(Modifier.height(6.dp))
                            Text("本地兜底只按已同步档案估算进度，不生成结论；联网后以服务端投影为准。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            Spacer(Modifier.height(8.dp))
                            GhostButton("重新读取") { model.loadInstrumentAsync(subjectId) }
                        }
                    }
                }
            } else {
                item {
                    val next = nextStep(projection, { h -> reviewing = h; reviewStatus = reviewChoices.first().first; reviewNote = "" }, {
                        scope.launch { gapActionHandler(it, model, subjectId, projection.encounterId, gapMessage, gapMessageTone) }
                    }, { markDone(scope, model, subjectId, it, gapMessage, gapMessageTone) }, onNavigateRecords)
                    SectionCard(title = "下一步", trailing = ComposableSingletonsInstrumentScreen.oneThingOnlyPill) {
                        Text(next.title, color = DoctorPalette.ink, style = MaterialTheme.typography.titleSmall)
                        Text(next.body, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        PrimaryButton(next.actionLabel, enabled = next.enabled, onClick = next.onAction)
                    }
                }
                item {
                    SectionCard(title = "五环", trailing = ComposableSingletonsInstrumentScreen.fiveRingsPill) {
                        projection.rings.forEach { ring ->
                            Column(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
                                    .background(DoctorPalette.inkWash).padding(10.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(ring.name, Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                                    StatusPill(ring.status, if (ring.ratio >= 1f) PillTone.Jade else PillTone.Gold)
                                }
                                Spacer(Modifier.height(4.dp))
                                ThinProgress(ring.ratio)
                                if (ring.drilldown.isNotBlank()) Text(ring.drilldown, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // 五环各自的入口，按本投影的就诊打开
                        val eid = projection.encounterId
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf<Pair<String, () -> Unit>>(
                                "采集" to { onNavigateCapture(eid) }, "理解" to { onNavigateState(eid) }, "方案" to { onNavigatePlan(eid) },
                                "追踪" to { onNavigateSteady(eid) }, "沉淀" to onNavigateRecords,
                            ).forEach { (label, open) -> Box(Modifier.weight(1f)) { GhostButton(label, onClick = open) } }
                        }
                    }
                }
                item {
                    val o = projection.overall
                    SectionCard(title = "三层", trailing = ComposableSingletonsInstrumentScreen.threeLayersPill) {
                        Text("总神", color = DoctorPalette.jade, style = MaterialTheme.typography.labelLarge)
                        if (o.pendingRun) {
                            Text("整体判断待运行；不以局部代替整体。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        } else {
                            Text(o.statement, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                            Text("目标 ${o.goal} · 阶段 ${o.stage} · 负担 ${o.burden} · 证据 ${o.evidenceCount} 条 · ${o.algorithmVersion}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("轴神 · 关联假设", color = DoctorPalette.jade, style = MaterialTheme.typography.labelLarge)
                        if (projection.axis.isEmpty()) Text("暂无关联假设。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        projection.axis.forEach { h ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(h.statement, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                    Text("支持 ${h.evidenceRefs.size} · 反证 ${h.counterRefs.size} · 混杂 ${h.confounderRefs.size}${if (h.reviewNote.isNotBlank()) " · ${h.reviewNote}" else ""}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                                Text(
                                    h.statusLabel,
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                                        reviewing = h; reviewStatus = reviewChoices.first().first; reviewNote = ""
                                    }.background(DoctorPalette.jadeSoft).padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Text("藏神 · 具体问题", color = DoctorPalette.jade, style = MaterialTheme.typography.labelLarge)
                        if (projection.local.isEmpty()) Text("暂无局部问题。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        projection.local.forEach { l ->
                            Text("· ${l.metric}：${l.statement}（${l.windowStart} ~ ${l.windowEnd} · ${l.conclusionStatus}）", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                item {
                    SectionCard(title = "四域缺口", trailing = { StatusPill("${projection.gapActions.size} 项", if (projection.gapActions.isEmpty()) PillTone.Jade else PillTone.Gold) }) {
                        projection.domains.forEach { d ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${d.code} ${d.name}", Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                                StatusPill(d.stateLabel, if (d.isGap) PillTone.Gold else PillTone.Jade)
                            }
                        }
                        projection.gapActions.forEach { a ->
                            Spacer(Modifier.height(6.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(a.actionTitle, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                    Text("${a.name} · ${a.type} · ${a.method} · ${a.dueInDays} 天内", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                                GhostButton("生成任务") {
                                    scope.launch { gapActionHandler(a, model, subjectId, projection.encounterId, gapMessage, gapMessageTone) }
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        GhostButton("进入 HDEB 四域") { onNavigateHdeb(projection.encounterId) }
                    }
                }
                item {
                    SectionCard(title = "五法任务") {
                        if (projection.methods.isEmpty()) Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        projection.methods.forEach { m ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${m.name} · ${m.role}", Modifier.weight(1f), color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                Text("${m.done}/${m.total}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            ThinProgress(m.ratio)
                            m.tasks.forEach { t -> TaskRow(t) { markDone(scope, model, subjectId, t, gapMessage, gapMessageTone) } }
                        }
                    }
                }
                item {
                    val t = projection.tracking
                    val sed = projection.sediment
                    SectionCard(title = "追踪与沉淀", trailing = ComposableSingletonsInstrumentScreen.serverAuthoritativePill) {
                        Text("${t.stageLabel} · ${t.stageIndex}/${t.totalStages} · 下次复盘 ${t.nextReview.ifBlank { "未排期" }}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        t.milestones.forEach { ms ->
                            Text("· ${ms.stage} ${ms.label} · ${ms.state}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                        Spacer(Modifier.height(6.dp))
                        Text("已签医案 ${sed.signedCount} · 最新 v${sed.latestVersion} · ${sed.latestSignedAt ?: "未签署"} · 待复核 ${sed.pendingReview}", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        if (projection.governance.isNotBlank()) Text(projection.governance, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            item {
                GhostButton("进入稳态作战室") { onNavigateCockpit(subjectId) }
            }
        }
    }

    reviewing?.let { h ->
        SecureAlertDialog(
            onDismissRequest = { reviewing = null },
            confirmButton = {
                TextButton(onClick = {
                    reviewing = null
                    model.reviewHypothesisAsync(subjectId, h.id, reviewStatus, reviewNote.trim()) { err ->
                        gapMessage.value = err ?: "已提交假设复核：${h.statement}"
                        gapMessageTone.value = if (err == null) PillTone.Jade else PillTone.Gold
                    }
                }, content = ComposableSingletonsInstrumentScreen.confirmButtonText)
            },
            dismissButton = { TextButton(onClick = { reviewing = null }, content = ComposableSingletonsInstrumentScreen.cancelButtonText) },
            title = ComposableSingletonsInstrumentScreen.reviewDialogTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(h.statement, style = MaterialTheme.typography.bodySmall)
                    OpsFilterChips(reviewChoices.map { it.second }, reviewChoices.indexOfFirst { it.first == reviewStatus }) { reviewStatus = reviewChoices[it].first }
                    OutlinedTextField(reviewNote, { reviewNote = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsInstrumentScreen.reviewNoteLabel)
                }
            },
        )
    }
}

/** 标记方法任务完成（只标完成，不撤销）；成功后重载投影。 */
private fun markDone(
    scope: kotlinx.coroutines.CoroutineScope,
    model: DoctorViewModel,
    subjectId: String,
    task: InstrumentMethodTask,
    message: androidx.compose.runtime.MutableState<String>,
    tone: androidx.compose.runtime.MutableState<PillTone>,
) {
    scope.launch {
        val err = withContext(Dispatchers.IO) { toggleTaskError(model, task) }
        message.value = err ?: "已标记完成：${task.title}"
        tone.value = if (err == null) PillTone.Jade else PillTone.Gold
        if (err == null) model.loadInstrumentAsync(subjectId)
    }
}

@Composable
private fun TaskRow(task: InstrumentMethodTask, onDone: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(task.title, color = if (task.done) DoctorPalette.inkFaint else DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
            Text("截止 ${task.dueDate.ifBlank { "未定" }}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        if (task.done) StatusPill("已完成", PillTone.Jade) else GhostButton("标记完成", onClick = onDone)
    }
}

@Composable
private fun LocalRingRow(ring: LocalInstrumentRing) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .clickable(enabled = ring.enabled, onClick = ring.onOpen)
            .background(DoctorPalette.inkWash).padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ring.name, Modifier.width(48.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
            Text(ring.role, Modifier.weight(1f), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            StatusPill(ring.status, if (ring.enabled) PillTone.Neutral else PillTone.Gold)
        }
        Spacer(Modifier.height(4.dp))
        ThinProgress(ring.ratio)
    }
}

/** 本地五环：按已同步的档案、采集会话与已签医案估算，无就诊时入口置灰。 */
private fun localRings(
    state: DoctorState,
    subjectId: String,
    onCapture: (String) -> Unit,
    onState: (String) -> Unit,
    onPlan: (String) -> Unit,
    onSteady: (String) -> Unit,
    onRecords: () -> Unit,
): List<LocalInstrumentRing> {
    val profile = OpsProjection.profile(state.opsProfiles, subjectId)
    val eid = profile?.encounterId
    val capture = eid?.let { state.captureFor(it) }
    val signed = state.records.count { it.patientId == subjectId && it.status == RecordStatus.SIGNED }
    fun ratio(done: Int, total: Int) = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    return listOf(
        LocalInstrumentRing("采集", "四诊与设备", capture?.let { "${it.doneCount}/${it.tasks.size}" } ?: "未开始", ratio(capture?.doneCount ?: 0, capture?.tasks?.size ?: 0), eid != null) { eid?.let(onCapture) },
        LocalInstrumentRing("理解", "四域与状态", profile?.let { "${it.readyDomainCount}/${it.domains.size}" } ?: "未建档", ratio(profile?.readyDomainCount ?: 0, profile?.domains?.size ?: 0), eid != null) { eid?.let(onState) },
        LocalInstrumentRing("方案", "五法建立", profile?.let { "${it.activeMethods.size}/${it.methods.size}" } ?: "未建档", ratio(profile?.activeMethods?.size ?: 0, profile?.methods?.size ?: 0), eid != null) { eid?.let(onPlan) },
        LocalInstrumentRing("追踪", "依从与复盘", profile?.let { "${it.adherence}%" } ?: "未建档", (profile?.adherence ?: 0) / 100f, eid != null) { eid?.let(onSteady) },
        LocalInstrumentRing("沉淀", "已签医案", "$signed 份", if (signed > 0) 1f else 0f, true, onRecords),
    )
}

/** 只给一件事：先补证，再复核假设，再执行任务，最后回看沉淀。 */
private fun nextStep(
    p: InstrumentProjection,
    onReview: (InstrumentHypothesis) -> Unit,
    onGap: (com.vellatra.doctor.data.InstrumentGapAction) -> Unit,
    onTask: (InstrumentMethodTask) -> Unit,
    onRecords: () -> Unit,
): InstrumentNextStep {
    val gap = p.gapActions.firstOrNull()
    val pending = p.axis.firstOrNull { it.status != "reviewed" && it.status != "rejected" }
    val task = p.methods.flatMap { it.tasks }.firstOrNull { !it.done }
    return when {
        gap != null -> InstrumentNextStep("补证：${gap.name}", gap.actionTitle, "生成补证任务", true) { onGap(gap) }
        pending != null -> InstrumentNextStep("复核假设", pending.statement, "复核", true) { onReview(pending) }
        task != null -> InstrumentNextStep("执行任务", "${task.title} · 截止 ${task.dueDate}", "标记完成", true) { onTask(task) }
        else -> InstrumentNextStep("回看沉淀", "五环已无待办；查看已签医案与版本。", "查看医案", true, onRecords)
    }
}
