/*
 * Shows the prescription library as a searchable, paged list, and can export selected
 * prescriptions to CSV. Prescriptions come from the view model's state; the status, text and
 * time-range controls narrow that list. The result is sorted with pending prescriptions first and
 * rendered in slices of 50. Batch mode keeps a set of picked ids, and a confirmation dialog turns
 * that set into CSV rows. On success it records an audit entry and shows a result banner.
 */
package com.vellatra.doctor.ui.feature.prescriptions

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.ErrorState
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.PullRefreshContainer
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorExport
import com.vellatra.doctor.data.DoctorRepository
import com.vellatra.doctor.data.Prescription
import com.vellatra.doctor.data.RxStatus
import com.vellatra.doctor.data.signedWithinDays

/**
 * Filter, query and range use rememberSaveable, so they survive recreation. Batch mode, picked
 * ids, dialog flag, export message and page size use plain remember, so they reset with the
 * composition.
 */
@Composable
fun PrescriptionsScreen(vm: DoctorViewModel) {
    val uiState by vm.state.collectAsState()
    val context = LocalContext.current
    // Segment index 0–3 from the status pills, interpreted by the when below; any other value
    // matches everything.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    var query by rememberSaveable { mutableStateOf("") }
    // 审方视图时间筛选（全部时间 / 近 7 天 / 近 30 天）
    var range by rememberSaveable { mutableIntStateOf(0) }
    // 批量勾选导出 CSV
    var batchOn by remember { mutableStateOf(false) }
    // Holds prescription ids, not objects. Changing filter, query or range does not clear it, so
    // picks hidden by the current filter are still exported.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var exportAsk by remember { mutableStateOf(false) }
    // Null hides the result banner; it is set only by the dialog's confirm action.
    var exportMsg by remember { mutableStateOf<String?>(null) }

    val list = uiState.prescriptions
    val filtered = list.filter { rx ->
        val matchFilter = when (filter) {
            1 -> rx.status == RxStatus.PENDING
            2 -> rx.status == RxStatus.APPROVED
            // The 退回 pill groups both returned and rejected prescriptions.
            3 -> rx.status == RxStatus.RETURNED || rx.status == RxStatus.REJECTED
            else -> true
        }
        // A blank query matches every prescription. Otherwise the query matches as a
        // case-insensitive substring of patient, id, doctor or any item name.
        val matchQuery = query.isBlank() || rx.patientName.contains(query, ignoreCase = true) ||
            rx.id.contains(query, ignoreCase = true) || rx.doctorName.contains(query, ignoreCase = true) ||
            rx.items.any { it.name.contains(query, ignoreCase = true) }
        // All three checks must pass. The result is then ordered with PENDING first, because false
        // sorts before true, and by signedAt descending within each group. For example, a pending
        // prescription signed earlier still comes before an approved one signed later.
        matchFilter && matchQuery && signedWithinDays(rx.signedAt, range)
    }.sortedWith(compareBy<Prescription> { it.status != RxStatus.PENDING }.thenByDescending { it.signedAt })

    // 长列表分页渲染：首屏 50 张，「加载更多」累加 50（筛选结果数变化时重置）。
    var visible by remember(filtered.size) { mutableIntStateOf(50) }

    // Keyed on vm so the same suspend lambda is reused across recompositions; it yields Unit after
    // refreshNow.
    val onRefresh = remember(vm) { suspend { vm.refreshNow(); Unit } }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("处方库", "药师审方 · 医师只读")
        PullRefreshContainer(Modifier.weight(1f), onRefresh) { scrollMod ->
        LazyColumn(
            scrollMod,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (uiState.busy) item(content = ComposableSingletonsPrescriptionsScreenKt.loadingItem)
            // 刷新失败提示
            if (uiState.error != null && uiState.prescriptions.isEmpty()) item {
                // The error card only appears when nothing is loaded. With cached prescriptions
                // the list stays visible and the error is not shown here.
                ErrorState(message = uiState.error!!, onRetry = { vm.refreshAsync() })
            }
            // 状态分段筛选
            item {
                // Only the first pill shows a count, and it is the unfiltered total.
                SegmentedPills(
                    options = listOf("全部 ${list.size}", "待审", "已审", "退回"),
                    selected = filter, onSelect = { filter = it },
                )
            }
            // 检索
            item {
                DoctorField(label = "检索处方", value = query, onValueChange = { query = it },
                    placeholder = "患者 / 处方号 / 医师 / 药味")
            }
            // 批量模式切换
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("共 ${filtered.size} 张 · 待审优先", Modifier.weight(1f), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    // Leaving batch mode empties picked, so re-entering starts with no selection.
                    Text(if (batchOn) "取消批量" else "批量选择", Modifier.clickable { batchOn = !batchOn; if (!batchOn) picked = emptySet() },
                        color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium)
                }
            }
            // 审方视图时间筛选
            item {
                // Converts between the stored day count and the pill index: 7↔1, 30↔2, anything
                // else ↔0 (全部时间).
                SegmentedPills(
                    options = listOf("全部时间", "近 7 天", "近 30 天"),
                    selected = when (range) { 7 -> 1; 30 -> 2; else -> 0 },
                    onSelect = { range = when (it) { 1 -> 7; 2 -> 30; else -> 0 } },
                )
            }
            if (batchOn) {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("已选 ${picked.size} 张", Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelMedium)
                        // Replaces the selection rather than adding to it. With 120 matches and
                        // visible at 50, exactly the 50 rendered ids become picked, and earlier
                        // picks outside that slice are dropped.
                        Text("全选本页", Modifier.clickable { picked = filtered.take(visible).map { it.id }.toSet() }, color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium)
                    }
                }
                item {
                    // Disabled while nothing is picked, so the dialog can only open with at least
                    // one id.
                    PrimaryButton("导出选中 ${picked.size} 张", enabled = picked.isNotEmpty()) { exportAsk = true }
                }
                item(content = ComposableSingletonsPrescriptionsScreenKt.exportNoteItem)
            }
            exportMsg?.let { msg -> item {
                // Green or red styling is chosen by prefix, matching the success message built in
                // the confirm action.
                val ok = msg.startsWith("已导出")
                Text(msg, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(if (ok) DoctorPalette.jadeSoft else DoctorPalette.riskSoft).padding(12.dp),
                    color = if (ok) DoctorPalette.jade else DoctorPalette.risk, style = MaterialTheme.typography.bodySmall)
            } }
            // 审方概览
            item {
                // The counts use the full list, so the tiles do not change with filter, search or
                // range.
                val pend = list.count { it.status == RxStatus.PENDING }
                val done = list.count { it.status == RxStatus.APPROVED }
                val back = list.count { it.status == RxStatus.RETURNED || it.status == RxStatus.REJECTED }
                SectionCard(title = "处方概览", trailing = { StatusPill("共 ${list.size} 张", PillTone.Neutral) }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        StatTile("$pend", "待审方", Modifier.weight(1f),
                            tone = if (pend > 0) PillTone.Gold else PillTone.Jade)
                        StatTile("$done", "已通过", Modifier.weight(1f))
                        StatTile("$back", "退回/拒绝", Modifier.weight(1f),
                            tone = if (back > 0) PillTone.Risk else PillTone.Jade)
                    }
                }
            }

            if (filtered.isEmpty()) {
                item {
                    // A clear action is offered only when some filter is active, and it resets all
                    // three at once. With no filter active the empty state shows no button.
                    val onClear = if (filter != 0 || query.isNotBlank() || range != 0) { { filter = 0; query = ""; range = 0 } } else null
                    SectionCard { EmptyState(Icons.Default.Medication, "暂无处方", "签署医案并开具处方后，处方进入药师审方队列，状态会同步到这里。", onClear?.let { "清除筛选" }, onClear) }
                }
            }
            // 长列表按 visible 切片渲染（分页）
            items(filtered.take(visible).size, key = { filtered.take(visible)[it].id }) { idx ->
                val it = filtered.take(visible)[idx]
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (batchOn) Icon(
                        if (picked.contains(it.id)) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                        null,
                        Modifier.size(22.dp).clickable {
                            // Toggles membership by id using immutable set plus/minus, so a new
                            // set is assigned and recomposition is triggered.
                            picked = if (picked.contains(it.id)) picked - it.id else picked + it.id
                        },
                        tint = if (picked.contains(it.id)) DoctorPalette.jade else DoctorPalette.inkFaint,
                    )
                    Box(Modifier.weight(1f)) {
                        SectionCard {
                            // 头行：患者名 · 状态胶囊
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    it.patientName,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.weight(1f),
                                )
                                // Every status uses the neutral tone; only the label text differs.
                                StatusPill(it.status.label, PillTone.Neutral)
                            }
                            Spacer(Modifier.height(6.dp))
                            // 副行：处方号 · 剂数 · 金额
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    it.id,
                                    Modifier.weight(1f),
                                    color = DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                StatusPill("${it.doses} 剂", PillTone.Gold)
                                Spacer(Modifier.width(6.dp))
                                // The amount is stored in fen and formatted by
                                // DoctorRepository.yuan. The CSV export uses the same formatting.
                                StatusPill(DoctorRepository.yuan(it.amountFen), PillTone.Neutral)
                            }
                            Spacer(Modifier.height(6.dp))
                            // Medicine names are joined with 、 and cut to two lines with an
                            // ellipsis.
                            Text(
                                it.items.joinToString("、") { m -> m.name },
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            // Shown while matches exceed the page size. Each tap adds 50, so 120 matches show 50,
            // then 100, then 120, after which the button disappears. A different match count
            // resets visible to 50.
            if (filtered.size > visible) {
                item {
                    TextButton(onClick = { visible += 50 }) {
                        Text("加载更多（已显示 ${visible} / ${filtered.size}）")
                    }
                }
            }
            item(content = ComposableSingletonsPrescriptionsScreenKt.reviewNoteItem)
        }
        }
    }
    if (exportAsk) {
        // Drawn from the full list in list order, not display order. Picked ids no longer present
        // in the list are silently skipped, so the count here can be lower than picked.size.
        val chosen = list.filter { picked.contains(it.id) }
        SecureAlertDialog(
            onDismissRequest = { exportAsk = false },
            confirmButton = { TextButton(onClick = {
                exportAsk = false
                val header = listOf("患者", "处方号", "状态", "剂数", "金额", "药味", "医师", "签署时间")
                val rows = chosen.map {
                    // Values are in the same order as the header above: patient, id, status,
                    // doses, amount, items, doctor, signedAt.
                    listOf(it.patientName, it.id, it.status.label, it.doses.toString(),
                        DoctorRepository.yuan(it.amountFen),
                        it.items.joinToString("、") { m -> m.name }, it.doctorName, it.signedAt)
                }
                val path = DoctorExport.exportCsv(context, "处方清单", header, rows)
                exportMsg = if (path == null) "导出失败：没有可写入的存储或未选中处方。"
                else {
                    // The audit entry is written only when exportCsv returned a path; a failed
                    // export leaves no audit record.
                    vm.recordAudit("导出处方清单", "处方库", "CSV ${chosen.size} 行 · 含患者姓名与药味", true)
                    "已导出 ${chosen.size} 张到处方清单.csv"
                }
            }, content = ComposableSingletonsPrescriptionsScreenKt.confirmExportButtonContent) },
            dismissButton = { TextButton(onClick = { exportAsk = false }, content = ComposableSingletonsPrescriptionsScreenKt.cancelButtonContent) },
            title = ComposableSingletonsPrescriptionsScreenKt.exportDialogTitle,
            text = { Text("将 ${chosen.size} 张处方的列表字段（患者、处方号、状态、剂数、金额、药味、医师、签署时间）写入下载目录；不含审方意见与患者联系方式。") },
        )
    }
}
