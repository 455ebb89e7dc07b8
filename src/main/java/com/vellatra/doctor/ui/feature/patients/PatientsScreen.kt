/*
 * Builds the doctor's patient list from the view model state. Non-cancelled encounters collapse
 * into one summary per patient, which is then filtered by status segment, search text, ops stage
 * and the attention flag, and sorted by risk, status and whether it is today. The stage and
 * attention filters are also stored in shared preferences; the query and segment survive only
 * through saved state. Rows show 50 at a time, and the page size resets when a filter changes. In
 * batch mode the user picks patient IDs, and export or reminder runs only after the confirm
 * dialog, through doExport or doRemind, which report back through batchMsg.
 */
package com.vellatra.doctor.ui.feature.patients

import android.content.Context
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorLoadingIndicator
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PullRefreshContainer
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorExport
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsRisk
import com.vellatra.doctor.data.OpsStage
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.metaLine
import com.vellatra.doctor.data.isToday
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val attentionRowBackground: Color = DoctorPalette.inkWashStrong

/** 风险排序：升级 < 观察 < 稳定 < 无档案。 */
private fun riskRank(risk: OpsRisk?): Int =
    when (risk) {
        OpsRisk.ESCALATE -> 0
        OpsRisk.WATCH -> 1
        OpsRisk.STABLE -> 2
        // A patient with no ops profile reaches here as null from opsIdx, so it sorts below every
        // profiled patient.
        null -> 3
    }

/** 状态排序：接诊中优先，其次待接诊、已完成、转诊、取消、未知。 */
private fun statusRank(status: EncounterStatus): Int =
    when (status) {
        // Used only as the list's second sort key; choosing a patient's latest encounter uses the
        // enum's declaration order instead, so the two orders need not agree.
        EncounterStatus.IN_CONSULT -> 0
        EncounterStatus.WAITING -> 1
        EncounterStatus.COMPLETED -> 2
        EncounterStatus.REFERRED -> 3
        EncounterStatus.CANCELLED -> 4
        EncounterStatus.UNKNOWN -> 5
    }

/**
 * onOpenPatient is passed through unchanged to PatientItemContent, and onEvent receives the
 * patient ID of the encounter that PatientItemContent reports back.
 */
@Composable
fun PatientsScreen(vm: DoctorViewModel, onOpenPatient: (Encounter) -> Unit, onEvent: (String) -> Unit = {}) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val prefs = context.getSharedPreferences("doctor_patients_filter", Context.MODE_PRIVATE)
    val scope = rememberCoroutineScope()
    var query by rememberSaveable { mutableStateOf("") }
    var segment by rememberSaveable { mutableIntStateOf(0) }
    // -1 means no stage filter; after recreation the saved value wins, and the stored preference
    // is read only on first creation.
    var stageIndex by rememberSaveable { mutableIntStateOf(prefs.getInt("stage", -1)) }
    var attentionOnly by rememberSaveable { mutableStateOf(prefs.getBoolean("attention", false)) }
    // Runs on first composition and again whenever either key changes, writing both values
    // together; apply() writes asynchronously.
    LaunchedEffect(stageIndex, attentionOnly) {
        prefs.edit().putInt("stage", stageIndex).putBoolean("attention", attentionOnly).apply()
    }
    // Only decides whether the empty state offers the clear-filters action.
    val hasFilter = query.isNotBlank() || segment != 0 || attentionOnly || stageIndex >= 0

    // 按患者 ID 索引本地运营档案。
    val opsIdx = state.opsProfiles.associateBy { it.patientId }

    // 总览统计：今日就诊按状态计数。
    val todayEnc = state.encounters.filter { it.isToday() }
    val waitingCount = todayEnc.count { it.status == EncounterStatus.WAITING }
    val inConsultCount = todayEnc.count { it.status == EncounterStatus.IN_CONSULT }
    // Unlike the other counts, this covers completed encounters from every day; it only labels the
    // 已完成 segment.
    val doneCount = state.encounters.count { it.status == EncounterStatus.COMPLETED }
    // Counts today's encounters that carry risks, not distinct patients, so one patient with two
    // such visits today adds 2.
    val riskCount = todayEnc.count { it.risks.isNotEmpty() }
    val todayCount = todayEnc.size

    // 排除已取消的就诊，按患者 ID 聚合，取最新一次就诊。
    val active = state.encounters.filter { it.status != EncounterStatus.CANCELLED }
    // Cancelled visits never form a summary, so a patient with only cancelled encounters is absent
    // from the list and from summaries.size.
    val summaries = active.groupBy { it.patient.id }.map { (_, rows) ->
        // Today's encounters share one day key, so the status order still decides among them.
        val latest = rows.sortedWith(compareByDescending<Encounter> { it.isToday() }.thenByDescending { if (it.isToday()) "" else it.day }.thenBy { it.status.ordinal }).first()
        // Arguments are the chosen encounter, the count of non-cancelled encounters, the count of
        // SIGNED records for that patient scanned across all records, and whether any of the
        // patient's encounters has risks.
        PatientSummary(latest, rows.size, state.records.count { it.patientId == latest.patient.id && it.status == RecordStatus.SIGNED }, rows.any { it.risks.isNotEmpty() })
    }
    // 按分段、关键词、阶段与关注筛选，再按风险、状态、今日排序。
    val filtered = summaries.filter { item ->
        val op = opsIdx[item.latest.patient.id]
        val segmentOk = when (segment) {
            1 -> item.latest.status == EncounterStatus.WAITING
            2 -> item.latest.status == EncounterStatus.IN_CONSULT
            3 -> item.latest.status == EncounterStatus.COMPLETED
            else -> true
        }
        // Fields are joined without separators and matched with a case-sensitive contains after
        // trimming the query; missing profile fields add nothing.
        val text = item.latest.patient.name + item.latest.id + item.latest.reason +
            item.latest.chiefComplaint + (op?.conditionText ?: "") +
            (op?.packageName ?: "") + (op?.stage?.label ?: "")
        val queryOk = query.isBlank() || text.contains(query.trim())
        // An index past the end of OpsStage.values() yields null, which matches only patients
        // whose profile is missing or has no stage.
        val stageOk = stageIndex < 0 || op?.stage == OpsStage.values().getOrNull(stageIndex)
        segmentOk && queryOk && stageOk && (!attentionOnly || item.attention)
    }.sortedWith(compareBy<PatientSummary> { riskRank(opsIdx[it.latest.patient.id]?.risk) }.thenBy { statusRank(it.latest.status) }.thenByDescending { it.latest.isToday() })
    // 分页展示，每次 50 条；筛选变化时重置。
    var paged by rememberSaveable { mutableIntStateOf(50) }
    val items = filtered.take(paged)
    // Also runs on first composition, including after the screen is recreated, so a restored
    // larger page count returns to 50 then.
    LaunchedEffect(query, segment, stageIndex, attentionOnly) { paged = 50 }
    // 批量操作：选择态、已选患者、结果提示与待确认操作。
    val selectModeState = remember { mutableStateOf(false) }
    var selectMode by selectModeState
    // Holds patient IDs and is always replaced with a new set rather than mutated, so readers
    // recompose.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val batchMsg = remember { mutableStateOf<String?>(null) }
    // Holds "export" or "remind"; any non-null value opens the confirm dialog below.
    val confirmAct = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // Leaving batch mode clears the selection, and every toggle clears the previous result
        // message.
        DoctorTopBar("患者", "仅展示本院已分配病例", trailing = { TextButton(onClick = {
            selectMode = !selectMode
            if (!selectMode) selected.value = emptySet()
            batchMsg.value = null
        }) { Text(if (selectMode) "完成" else "批量") } })
        // Pull-to-refresh calls refreshNow, while the error state's retry calls refreshAsync.
        PullRefreshContainer(modifier = Modifier.weight(1f), onRefresh = { vm.refreshNow() }) { listModifier ->
            LazyColumn(
                listModifier,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 加载中提示；无数据且出错时显示错误与重试。
                if (state.busy) item { DoctorLoadingIndicator() }
                // Shown only when no encounters are loaded; if cached encounters exist, the error
                // is not displayed.
                if (state.error != null && state.encounters.isEmpty()) item { ErrorState(message = state.error!!, onRetry = { vm.refreshAsync() }) }
                // 搜索框：按姓名、就诊号、主诉与运营档案字段匹配。
                item {
                    OutlinedTextField(
                        query,
                        { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("搜索姓名、就诊号、慢病") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = DoctorPalette.card, unfocusedContainerColor = DoctorPalette.card, focusedBorderColor = DoctorPalette.jadeMid, unfocusedBorderColor = DoctorPalette.inkWashSoft),
                    )
                }
                item {
                    SectionCard(
                        title = "患者总览",
                        trailing = { StatusPill("在管 ${state.encounters.map { it.patient.id }.distinct().size} 例", PillTone.Neutral) },
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            StatTile(todayCount.toString(), "今日", Modifier.weight(1f))
                            StatTile(waitingCount.toString(), "待接诊", Modifier.weight(1f), tone = PillTone.Gold)
                            StatTile(inConsultCount.toString(), "接诊中", Modifier.weight(1f), tone = PillTone.Info)
                            StatTile(riskCount.toString(), "需关注", Modifier.weight(1f), tone = PillTone.Risk)
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 风险筛选入口：点击切换「仅看需关注」。
                            Text(
                                if (attentionOnly) "仅看需关注 · 已开启" else "仅看需关注（$riskCount 例）",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(DoctorShape.tag))
                                    .background(if (attentionOnly) DoctorPalette.riskSoft else DoctorPalette.jadeSoft)
                                    .clickable { attentionOnly = !attentionOnly }
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                color = if (attentionOnly) DoctorPalette.risk else DoctorPalette.jade,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Spacer(Modifier.weight(1f))
                            Text("今日优先", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                item {
                    // 按最新就诊状态分段筛选。
                    SegmentedPills(
                        listOf("在管 ${summaries.size}", "待接诊 $waitingCount", "接诊中 $inConsultCount", "已完成 $doneCount"),
                        segment,
                        onSelect = { segment = it },
                    )
                }
                // 按运营阶段筛选，索引 0 为全部阶段。
                item {
                    // The chip index is stageIndex shifted by one, so tapping 全部阶段 at 0 stores -1.
                    OpsFilterChips(listOf("全部阶段") + OpsStage.values().map { it.label }, stageIndex + 1, true, onSelected = { stageIndex = it - 1 })
                }
                // 列表标题与筛选后数量。
                item {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.width(3.dp).height(14.dp).clip(RoundedCornerShape(DoctorShape.tag)).background(DoctorPalette.gold))
                        Spacer(Modifier.width(8.dp))
                        Text("患者 ${filtered.size}", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        StatusPill("按授权范围展示", PillTone.Neutral)
                    }
                }
                // 批量操作面板：全选/清空当前结果，导出或发送随访提醒前需二次确认。
                if (selectMode) {
                    item {
                        SectionCard(
                            title = "批量操作",
                            trailing = { StatusPill("已选 ${selected.value.size}", if (selected.value.isEmpty()) PillTone.Neutral else PillTone.Jade) },
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Selects every filtered patient, including ones beyond the
                                // current page, and replaces the earlier selection.
                                Box(Modifier.weight(1f)) { GhostButton("全选当前") { selected.value = filtered.map { it.latest.patient.id }.toSet() } }
                                Box(Modifier.weight(1f)) { GhostButton("清空") { selected.value = emptySet() } }
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Box(Modifier.weight(1f)) {
                                    GhostButton("导出 CSV") {
                                        // With a selection, this only records the pending action;
                                        // the work starts when the dialog is confirmed.
                                        if (selected.value.isEmpty()) batchMsg.value = "请先选择患者" else confirmAct.value = "export"
                                    }
                                }
                                Box(Modifier.weight(1f)) {
                                    GhostButton("发送随访提醒") {
                                        if (selected.value.isEmpty()) batchMsg.value = "请先选择患者" else confirmAct.value = "remind"
                                    }
                                }
                            }
                            batchMsg.value?.let {
                                Spacer(Modifier.height(8.dp))
                                Text(it, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            }
                            Spacer(Modifier.height(6.dp))
                            Text("批量操作只作用于当前筛选结果；导出与消息均写审计，不批量签署或审方。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                if (items.isEmpty()) item {
                    SectionCard {
                        EmptyState(
                            icon = Icons.Filled.Person,
                            title = "没有符合条件的患者",
                            message = "等待患者端提交预约或复诊申请；跨机构、未分配病例不会出现在此列表。",
                            actionLabel = if (hasFilter) "清除筛选" else null,
                            onAction = if (hasFilter) {
                                { query = ""; segment = 0; attentionOnly = false; stageIndex = -1 }
                            } else null,
                        )
                    }
                }
                // Patient IDs are unique keys here because summaries were grouped by patient ID.
                itemsIndexed(items, key = { _, p -> p.latest.patient.id }) { index, _ ->
                    PatientItemContent(items, index, opsIdx, { onEvent(it.patient.id) }, onOpenPatient, items, selectModeState, selected)
                }
                // 还有未展示的患者时，加载更多 50 条。
                if (items.size < filtered.size) item { GhostButton("加载更多（剩余 ${filtered.size - items.size} 位）", onClick = { paged += 50 }) }
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }
    // 批量导出与随访提醒的二次确认。
    confirmAct.value?.let { act ->
        val n = selected.value.size
        // n is the raw selection size; the actions keep only patients still in filtered, so the
        // resulting row count can be smaller than the number stated here.
        SecureAlertDialog(
            onDismissRequest = { confirmAct.value = null },
            title = { Text(if (act == "export") "导出患者队列 CSV" else "批量发送随访提醒") },
            text = {
                Text(
                    if (act == "export") "将向本机导出 ${n} 位患者的队列数据（含姓名与病情字段）。导出会写入审计日志，导出文件须按机构规定保管。"
                    else "将向 ${n} 位患者的患者端发送随访提醒。发送结果与失败原因会写入照护记录。",
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmAct.value = null
                    if (act == "export") doExport(filtered, context, vm, selected, batchMsg, opsIdx)
                    else doRemind(filtered, scope, selected, batchMsg, vm)
                }) { Text("确认") }
            },
            dismissButton = { TextButton(onClick = { confirmAct.value = null }) { Text("取消") } },
        )
    }
}

/** 导出已选患者队列为 CSV（含姓名与病情字段），并写审计。 */
private fun doExport(
    filtered: List<PatientSummary>,
    context: android.content.Context,
    model: DoctorViewModel,
    selected: MutableState<Set<String>>,
    batchMsg: MutableState<String?>,
    opsIdx: Map<String, OpsProfile>,
) {
    // Keeps filtered's sort order and drops selected IDs that the current filters hide.
    val targets = filtered.filter { selected.value.contains(it.latest.patient.id) }
    if (targets.isEmpty()) {
        batchMsg.value = "请先选择患者"
        return
    }
    val rows =
        targets.map { item ->
            val op = opsIdx[item.latest.patient.id]
            // Columns follow the header order below; missing profile fields become "—", and the
            // condition falls back to the encounter reason.
            listOf(item.latest.patient.name, item.latest.patient.metaLine, op?.conditionText ?: item.latest.reason, op?.stage?.label ?: "—", op?.risk?.label ?: "—", op?.let { "${it.adherence}%" } ?: "—", op?.autonomy?.label ?: "—", op?.nextReview ?: "—")
        }
    val path =
        DoctorExport.exportCsv(context, "患者队列", listOf("姓名", "性别年龄", "慢病", "阶段", "风险", "执行率", "自为阶梯", "下次复核"), rows)
    // The audit entry is written even when path is null, with the row count that was attempted.
    model.recordAudit("批量导出患者", "患者队列", "${rows.size} 行 · 含姓名与病情字段", true)
    batchMsg.value = if (path == null) "导出失败：无选中患者或存储不可写。" else "已导出 ${rows.size} 条至 $path"
}

/** 逐个发送随访提醒：只汇总成功与失败数，不自动重发。 */
private fun doRemind(
    filtered: List<PatientSummary>,
    scope: kotlinx.coroutines.CoroutineScope,
    selected: MutableState<Set<String>>,
    batchMsg: MutableState<String?>,
    model: DoctorViewModel,
) {
    val targets = filtered.filter { selected.value.contains(it.latest.patient.id) }
    if (targets.isEmpty()) {
        batchMsg.value = "请先选择患者"
        return
    }
    // Runs in the composition's scope, so leaving the screen cancels any sends still pending.
    scope.launch {
        var ok = 0
        var fail = 0
        withContext(Dispatchers.IO) {
            // Sends one at a time; a null result counts as success and any non-null result as a
            // failure, with no retry.
            targets.forEach { item ->
                if (model.sendCareMessage(item.latest.patient.id, item.latest.id, "随访提醒：请按计划记录症状与用药；如有不适请及时回复，具体调整以复诊为准。") == null) ok++ else fail++
            }
        }
        // Written once after all sends, with totals only.
        model.recordAudit("批量随访提醒", "患者队列", "成功 $ok · 失败 $fail")
        // Example: 0 successes and 2 failures gives the retry hint; 3 successes and 1 failure
        // gives the plain counts.
        batchMsg.value = if (ok == 0 && fail > 0) "发送失败 $fail 条；系统不会自动重发，请检查网络后重试。" else "已发送 $ok 条，失败 $fail 条。"
    }
}
