/*
 * Shows the doctor's visit records as a filterable, sortable, paged list with a batch-select CSV
 * export. RecordsScreen collects the view model's state, narrows state.records by status, text
 * query and signing window, sorts the result and renders the first visibleCount rows inside a
 * pull-to-refresh LazyColumn. Selection mode and the set of selected ids live in MutableState
 * holders that the screen shares with every RecordRow, so a toggle made in a row updates the
 * counter and the export button. The export dialog takes the chosen records from the full record
 * list and hands seven list fields per record to DoctorExport.exportCsv, then reports the returned
 * path or a failure message.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.Pill
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.PullRefreshContainer
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorExport
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.VisitRecord
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.signedWithinDays

@Composable
fun RecordsScreen(vm: DoctorViewModel, onOpenRecord: (String) -> Unit, onOpenStats: () -> Unit = {}) {
    // Every change to the view model's state recomposes the screen, which recomputes filtered,
    // list and the stat tiles below.
    val state by vm.state.collectAsState()
    // Read here because the export runs inside a click lambda, and composition locals can't be
    // read there.
    val context = LocalContext.current
    // Filter choices use rememberSaveable so they survive configuration changes. The selection,
    // dialog and message state below use plain remember and do not.
    var statusFilter by rememberSaveable { mutableIntStateOf(0) } // 0 全部,1 已签,2 草稿
    var query by rememberSaveable { mutableStateOf("") }
    var sortByPatient by rememberSaveable { mutableStateOf(false) }
    var daysFilter by rememberSaveable { mutableIntStateOf(0) } // 0 全部,7 近 7 天,30 近 30 天
    // Sorting does not count as a filter, because hasFilter ignores sortByPatient. The empty
    // state's clear action therefore resets only status, query and days.
    val hasFilter = statusFilter != 0 || query.isNotBlank() || daysFilter != 0
    // 批量选择导出：选择模式下列表行可勾选，选中的医案可导出为 CSV。
    val selectionModeState = remember { mutableStateOf(false) }
    var selectionMode by selectionModeState
    val selectedIdsState = remember { mutableStateOf(setOf<String>()) }
    var selectedIds by selectedIdsState
    var showExportDialog by remember { mutableStateOf(false) }
    var exportMessage by remember { mutableStateOf<String?>(null) }
    val filtered = state.records.filter {
        val okStatus = when (statusFilter) { 1 -> it.status == RecordStatus.SIGNED; 2 -> it.status == RecordStatus.DRAFT; else -> true }
        // A blank query matches everything. Otherwise a case-insensitive substring match on any
        // one of the five fields is enough, so a query that appears only in the formula still
        // keeps the record.
        val okQ = query.isBlank() || it.patientName.contains(query, true) || it.syndrome.contains(query, true) ||
            it.treatment.contains(query, true) || it.formula.contains(query, true) || it.encounterId.contains(query, true)
        // The signing-window check is left to signedWithinDays, which gets the raw signedAt and
        // the chosen day count.
        okStatus && okQ && signedWithinDays(it.signedAt, daysFilter)
    }
    // The patient sort is ascending by name. The default sort puts the newest signedAt first.
    val list = if (sortByPatient) filtered.sortedWith(compareBy({ it.patientName }))
    else filtered.sortedByDescending { it.signedAt }
    // 分页：每次只渲染前 visibleCount 条，点"加载更多"再扩容；结果条数变化时重置回首页。
    var visibleCount by remember(list.size) { mutableIntStateOf(50) }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医案库", "共 ${state.records.size} 条记录 · ${state.signedCount} 次签署")
        PullRefreshContainer(onRefresh = { vm.refreshNow() }, modifier = Modifier.weight(1f)) { listModifier ->
            LazyColumn(listModifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The loading row is added above the existing content, so records already loaded
                // stay visible while syncing.
                if (state.busy) item { LoadingState("正在同步诊疗记录") }
                // The error shows only when there is nothing to list. If records are already
                // loaded, it is not displayed here.
                if (state.error != null && state.records.isEmpty()) {
                    item { ErrorState(message = state.error!!, onRetry = { vm.refreshAsync() }) }
                }
                item {
                    SectionCard(title = "医案洞察", trailing = { Pill("参考", PillTone.Info) }) {
                        Text("从已签医案的证型、方药与随访中找规律；样本量小，不构成疗效结论。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        GhostButton("查看统计", onClick = { onOpenStats() })
                    }
                }
                item {
                    // Only the first label carries a count. The selected index maps directly onto
                    // the values statusFilter uses.
                    SegmentedPills(
                        listOf("全部 ${state.records.size}", "已签", "草稿"),
                        selected = statusFilter,
                        onSelect = { statusFilter = it },
                    )
                }
                item {
                    DoctorField(
                        "检索医案",
                        query,
                        placeholder = "患者 / 证型 / 治法 / 方药 / 就诊号",
                        onValueChange = { query = it },
                    )
                }
                item {
                    // 记录数 + 排序切换 + 批量选择切换
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("共 ${list.size} 条", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        Text(
                            if (sortByPatient) "按患者排序" else "按签署时间排序",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.clickable { sortByPatient = !sortByPatient },
                        )
                        Text(
                            if (selectionMode) "取消批量" else "批量选择",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.clickable {
                                // Leaving selection mode discards the chosen ids, so entering it
                                // again starts from an empty set.
                                selectionMode = !selectionMode
                                if (!selectionMode) selectedIds = emptySet()
                            },
                        )
                    }
                }
                item {
                    // 时间范围筛选（按签署时间）
                    SegmentedPills(
                        listOf("全部时间", "近 7 天", "近 30 天"),
                        selected = when (daysFilter) { 7 -> 1; 30 -> 2; else -> 0 },
                        onSelect = { daysFilter = when (it) { 1 -> 7; 2 -> 30; else -> 0 } },
                    )
                }
                if (selectionMode) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("已选 ${selectedIds.size} 条", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = DoctorPalette.inkSoft)
                            Text(
                                "全选本页",
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.clickable { selectedIds = list.take(visibleCount).map { it.id }.toSet() },
                            )
                        }
                    }
                    item {
                        PrimaryButton(
                            "导出选中 ${selectedIds.size} 条",
                            enabled = selectedIds.isNotEmpty(),
                            onClick = { showExportDialog = true },
                        )
                    }
                }
                // The message stays after the dialog closes, and nothing in this screen clears it.
                exportMessage?.let { msg ->
                    item {
                        Text(
                            msg,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.jadeSoft).padding(12.dp),
                            color = DoctorPalette.jade, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // These tiles count over all records, not the filtered list. The coverage
                        // tile counts distinct encounterIds, so records on encounters A, A and B
                        // give 2.
                        StatTile(state.records.count { it.status == RecordStatus.DRAFT }.toString(), "草稿", Modifier.weight(1f), tone = PillTone.Gold)
                        StatTile(state.records.count { it.amendsRecordId != null }.toString(), "更正版本", Modifier.weight(1f), tone = PillTone.Info)
                        StatTile(state.records.map { it.encounterId }.distinct().size.toString(), "覆盖就诊", Modifier.weight(1f))
                    }
                }
                if (list.isEmpty()) {
                    item {
                        SectionCard {
                            // The label and action are null when no filter is active, so the clear
                            // button appears only when clearing would change the list.
                            EmptyState(
                                Icons.Default.Description,
                                "暂无符合条件的医案",
                                "医案在诊后签署时生成，草稿不进入正式病历。",
                                if (hasFilter) "清除筛选" else null,
                                if (hasFilter) { { statusFilter = 0; query = ""; daysFilter = 0 } } else null,
                            )
                        }
                    }
                }
                // Rows are keyed by record id, and LazyColumn requires these keys to be unique.
                // Every row receives the same two shared state holders.
                items(list.take(visibleCount), key = { it.id }) { record -> RecordRow(record, onOpenRecord, selectionModeState, selectedIdsState) }
                // The button shows only while some rows remain hidden, and each tap widens the
                // window by 50.
                if (list.size > visibleCount) {
                    item {
                        GhostButton("加载更多（已显示 $visibleCount / ${list.size}）") { visibleCount += 50 }
                    }
                }
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
    if (showExportDialog) {
        // 选中的医案从全部记录中取，不受当前筛选影响。
        val sel = state.records.filter { it.id in selectedIds }
        // Confirm closes the dialog before writing and builds one row per selected record. A null
        // path from exportCsv becomes the failure message, and the selection is left as it was
        // after export.
        SecureAlertDialog(
            onDismissRequest = { showExportDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showExportDialog = false
                    // 仅导出列表字段：患者、证型、治法、方药、签署时间、状态、就诊号。
                    val rows = sel.map {
                        // The column order here must match the header list passed below. The
                        // status is written as its label.
                        listOf(
                            it.patientName, it.syndrome, it.treatment, it.formula,
                            it.signedAt, it.status.label,
                            it.encounterId,
                        )
                    }
                    val path = DoctorExport.exportCsv(
                        context,
                        baseName = "医案清单",
                        header = listOf("患者", "证型", "治法", "方药", "签署时间", "状态", "就诊号"),
                        rows = rows,
                    )
                    exportMessage = if (path == null) "导出失败：没有可写入的存储或未选中记录。"
                    else "已导出 ${sel.size} 条至 $path"
                }) { Text("导出") }
            },
            dismissButton = { TextButton(onClick = { showExportDialog = false }) { Text("取消") } },
            title = { Text("导出医案") },
            text = {
                Text("将 ${sel.size} 条医案的列表字段（患者、证型、治法、方药、签署时间、状态、就诊号）写入下载目录。" +
                    "不含病历正文与身份信息，导出后请按院内制度保管。")
            },
        )
    }
}

// One record card: tapping opens the record, or in selection mode toggles it (RecordRowClick).
@Composable
private fun RecordRow(
    record: VisitRecord,
    onOpenRecord: (String) -> Unit,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
) {
    // The title joins patient name and syndrome. The click handler comes from RecordRowClick, and
    // the status slot and body come from RecordStatusContent and RecordDetailsContent. The click
    // handler and the status slot get the same state holders, so the row shows and edits the
    // screen's selection.
    SectionCard(
        Modifier.clickable(onClick = RecordRowClick(record, onOpenRecord, selectionMode, selected)),
        "${record.patientName} · ${record.syndrome}",
        RecordStatusContent(record, selectionMode, selected),
        content = RecordDetailsContent(record),
    )
}
