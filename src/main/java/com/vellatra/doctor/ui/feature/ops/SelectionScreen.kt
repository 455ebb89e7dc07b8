/*
 * Shows product picks for one patient, or a general catalogue when no patient matches, grouped by
 * gap. Saved state holds the chosen patient id and the category chip index across recreation, and
 * a single message string drives a shared dialog. Items come from OpsProjection.selectionFor, are
 * filtered by the chip and then grouped; each group shows one lead card followed by its
 * alternatives. Recommending a lead runs a fixed chain of checks that ends in recommendError on
 * Dispatchers.IO, and the outcome is written into that dialog.
 */
package com.vellatra.doctor.ui.feature.ops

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.OpsDataStatus
import com.vellatra.doctor.core.design.OpsFilterChips
import com.vellatra.doctor.core.design.OpsMiniStat
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.SelectionItem
import com.vellatra.doctor.domain.care.DoctorSelectionRailGate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen starts on subjectId but can switch patients in place through the chips. For that
 * reason, every patient-dependent value below reads currentId rather than subjectId.
 */
@Composable
fun SelectionScreen(
    vm: DoctorViewModel,
    subjectId: String,
    onBack: () -> Unit,
    onOpenCockpit: (String) -> Unit,
) {
    val state by vm.state.collectAsState()
    // rememberSaveable is keyed on subjectId. Arriving with a different subjectId resets the
    // choice, while a chip switch survives configuration changes.
    var currentId by rememberSaveable(subjectId) { mutableStateOf(subjectId) }
    val profile = state.opsProfiles.firstOrNull { it.patientId == currentId }
    // Indexes the filters list below: 0 is all, 1 is medical and 2 is non-medical. It has no
    // patient key, so the chosen chip stays when the patient is switched.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    var dialog by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Re-runs when currentId changes or its profile arrives, so each patient switch logs an audit
    // entry with the patient name once loaded; with no profile it logs "通用".
    LaunchedEffect(currentId, profile?.name) {
        vm.recordAudit("查看医养选品", profile?.name ?: "通用", "subject=$currentId")
    }

    val filters = listOf("全部", "医 · 处方", "养 · 单品")
    // profile may be null here. Whatever selectionFor returns in that case is what the general
    // catalogue shows.
    val raw = OpsProjection.selectionFor(profile, state.opsSelection)
    // Kind values other than "医" and "养" appear only under the "全部" chip.
    val filtered = raw.filter {
        when (filter) {
            1 -> it.kind == "医"
            2 -> it.kind == "养"
            else -> true
        }
    }
    // Counted from raw, not filtered, so the hero totals stay the same whatever chip is selected.
    val doctor = raw.count { it.kind == "医" }
    val feed = raw.count { it.kind == "养" }
    // gaps is built from filtered, so the group count changes with the chip while the two kind
    // totals do not. groupBy keeps first-seen order, and blank gaps merge into "缺口未归因". For
    // example, gaps "A", "" and "A" give two groups: A with two items and 缺口未归因 with one.
    val gaps = filtered.groupBy { it.gap.ifBlank { "缺口未归因" } }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("医养选品", "万方归一 · 一缺口一主选 · 医养专业分离", onBack)
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OpsDataStatus(state.busy, state.error, state.opsCachedAt)
            }
            // This banner item is added only when offline mode is on.
            if (state.settings.offlineMode) item(content = ComposableSingletonsSelectionScreen.offlineBanner)
            item {
                HeroBand {
                    Text("医养专业分离 · 万方归一", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.goldOnDark)
                    Spacer(Modifier.height(4.dp))
                    Text("只选对的那一件", style = MaterialTheme.typography.headlineSmall, color = Color.White)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "医：医师签署、药师审方、可追溯；养：按四域缺口与五法策略适配，已有用品不重复。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.onDark,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OpsMiniStat(doctor.toString(), "医疗处方", Modifier.weight(1f), if (doctor > 0) PillTone.Gold else PillTone.Neutral)
                        OpsMiniStat(feed.toString(), "医养单品", Modifier.weight(1f), if (feed > 0) PillTone.Jade else PillTone.Neutral)
                        OpsMiniStat(gaps.size.toString(), "当前缺口", Modifier.weight(1f), if (gaps.isNotEmpty()) PillTone.Info else PillTone.Neutral)
                    }
                }
            }
            item {
                if (profile != null) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(DoctorPalette.jadeSoft.copy(alpha = 0.7f))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "当前适配：${profile.name} · ${profile.conditionText} · ${profile.stage.label}",
                                style = MaterialTheme.typography.labelMedium,
                                color = DoctorPalette.ink,
                            )
                            // Domain names are joined with "、", and an empty list gives "无".
                            Text(
                                "缺口优先：${profile.gapDomains.joinToString("、") { it.name }.ifBlank { "无" }}",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        }
                        // This is a clickable text label rather than a button; it opens the
                        // cockpit for the profile shown.
                        Text(
                            "作战室",
                            modifier = Modifier.clip(RoundedCornerShape(DoctorShape.tag))
                                .background(DoctorPalette.card)
                                .clickable { onOpenCockpit(profile.patientId) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                } else {
                    Text(
                        "未选择患者：以下为通用适配目录，未按患者缺口筛选；进入患者作战室可精准适配。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }
            item {
                // 可点切换患者：只列前 6 位就诊患者
                val picks = state.opsProfiles.take(6)
                // The result is -1 when currentId is not among the first six, for example when the
                // screen was opened for a later patient or for an unknown id.
                val selIdx = picks.indexOfFirst { it.patientId == currentId }
                // The chip index is looked up in the full list. Because picks is its first six
                // entries, the index points at the same patient. Changing currentId re-resolves
                // profile and re-runs the audit effect.
                OpsFilterChips(picks.map { it.name }, selIdx) { idx ->
                    state.opsProfiles.getOrNull(idx)?.let { currentId = it.patientId }
                }
            }
            item {
                OpsFilterChips(filters, filter) { filter = it }
            }
            // The action button appears only when a patient is selected, because opening the
            // cockpit needs a patient id.
            if (filtered.isEmpty()) {
                item {
                    SectionCard {
                        EmptyState(
                            icon = Icons.Default.ShoppingBag,
                            title = "当前分类暂无适配项",
                            message = "补证、行为与环境缺口优先走任务；只有确有物品需求时才进入选品。",
                            actionLabel = if (profile != null) "返回作战室" else null,
                            onAction = profile?.let { { onOpenCockpit(it.patientId) } },
                        )
                    }
                }
            }
            // Each gap becomes one card item. groupBy never yields an empty group, so
            // items.first() below cannot fail.
            for ((gap, items) in gaps) {
                item {
                    // Example: items X, Y (primary) and Z give lead Y with alternatives X and Z
                    // and the pill "主选 1 · 备选 2". With no primary, X leads, the pill reads
                    // "当前分类无主选 · 备选 2" and the card drops the 主选 badge. Alternatives are filtered
                    // by id, so any item sharing the lead's id is hidden as well.
                    val picked = items.firstOrNull { it.primary }
                    val lead = picked ?: items.first()
                    val alts = items.filter { it.id != lead.id }
                    SectionCard(title = gap, trailing = {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            StatusPill(lead.gapKind.ifBlank { "缺口" }, gapTone(lead.gapKind))
                            StatusPill(
                                if (picked != null) "主选 1 · 备选 ${alts.size}" else "当前分类无主选 · 备选 ${alts.size}",
                                PillTone.Neutral,
                            )
                        }
                    }) {
                        SelectionCard(
                            item = lead,
                            primary = picked != null,
                            onMessage = { dialog = it },
                            onRecommend = {
                                // 推荐前先过选品轨闸门
                                val verdict = DoctorSelectionRailGate.check(lead)
                                when {
                                    !verdict.allowRecommend -> dialog = verdict.reason
                                    lead.owned -> dialog = "已有同用途用品，继续使用；不重复推荐购买。"
                                    lead.kind == "医" -> dialog = "医疗处方须由医师辨证开具并提交药师审方。"
                                    profile == null -> dialog = "请先在作战室选择患者，再发送医养建议。"
                                    else -> scope.launch {
                                        val failure = withContext(Dispatchers.IO) {
                                            recommendError(vm, profile, lead)
                                        }
                                        // A failure text containing "本机模式" gets the offline
                                        // wording. Any other non-null text is shown after "发送失败：".
                                        dialog = when {
                                            failure == null -> "已发送照护建议；患者可在照护线程中查看并确认。"
                                            failure.contains("本机模式") -> "本机模式不发送；联网后再提交医养建议。"
                                            else -> "发送失败：$failure"
                                        }
                                    }
                                }
                            },
                        )
                        for (extra in alts) {
                            Spacer(Modifier.height(8.dp))
                            AlternativeRow(extra)
                        }
                    }
                }
            }
            item(content = ComposableSingletonsSelectionScreen.fitRulesCard)
            item(content = ComposableSingletonsSelectionScreen.noPurchaseNotice)
        }
    }
    // Declared after the Column so the dialog overlays the whole screen. The card callbacks, the
    // recommend chain and the send result all write into dialog.
    dialog?.let { msg ->
        SecureAlertDialog(
            onDismissRequest = { dialog = null },
            confirmButton = { TextButton(onClick = { dialog = null }, content = ComposableSingletonsSelectionScreen.gotItLabel) },
            title = ComposableSingletonsSelectionScreen.noticeTitle,
            text = { Text(msg, style = MaterialTheme.typography.bodySmall) },
        )
    }
}

/**
 * The bottom button is chosen by owned first, then by medical. Only non-owned, non-medical items
 * reach onRecommend; the other two branches call onMessage with fixed text.
 */
@Composable
private fun SelectionCard(
    item: SelectionItem,
    primary: Boolean,
    onMessage: (String) -> Unit,
    onRecommend: () -> Unit,
) {
    val medical = item.kind == "医"
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(DoctorPalette.jadeSoft.copy(alpha = 0.45f)).padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusPill(item.kind, if (medical) PillTone.Gold else PillTone.Jade)
            Spacer(Modifier.width(6.dp))
            if (primary) StatusPill("归一主选", PillTone.Info)
            if (item.owned) {
                Spacer(Modifier.width(6.dp))
                StatusPill("已有用品", PillTone.Gold)
            }
            Spacer(Modifier.weight(1f))
            Text(item.price, style = MaterialTheme.typography.labelLarge, color = DoctorPalette.ink, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        Text(item.name, style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink, fontWeight = FontWeight.SemiBold)
        Text("${item.category} · ${item.method} · ${item.domain}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Spacer(Modifier.height(4.dp))
        Text(item.reason, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        Spacer(Modifier.height(6.dp))
        Text(
            "依据：${item.evidence}",
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(DoctorPalette.infoSoft.copy(alpha = 0.7f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.info,
        )
        Spacer(Modifier.height(4.dp))
        // A blank noBuyAlternative is shown as "待核对".
        Text(
            if (item.owned) "已有用品：继续使用，不重复购买" else "无购买替代：${item.noBuyAlternative.ifBlank { "待核对" }}",
            style = MaterialTheme.typography.labelSmall,
            color = if (item.owned) DoctorPalette.jade else DoctorPalette.inkFaint,
        )
        Spacer(Modifier.height(4.dp))
        Text("注意：${item.caution}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.risk)
        Spacer(Modifier.height(8.dp))
        if (item.owned) {
            GhostButton("继续使用（不重复购买）", onClick = {
                onMessage("已有同用途用品，继续使用；不重复推荐购买。")
            })
        } else if (medical) {
            PrimaryButton("查看开方要求", onClick = {
                onMessage("医疗处方须由医师辨证开具并提交药师审方；本页不生成处方。")
            })
        } else {
            GhostButton("发送照护建议", onClick = onRecommend)
        }
    }
}

/**
 * This row has no click handling. maxLines keeps a long name to one line, and its weight leaves
 * room for the price.
 */
@Composable
private fun AlternativeRow(item: SelectionItem) {
    // 备选项：显示未选原因与无购买替代。
    val medical = item.kind == "医"
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DoctorPalette.inkWash)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusPill(item.kind, if (medical) PillTone.Gold else PillTone.Jade)
            Spacer(Modifier.width(6.dp))
            Text(item.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft, maxLines = 1)
            Text(item.price, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        // A blank notChosenReason is shown as "非当前首选".
        Text("未选原因：${item.notChosenReason.ifBlank { "非当前首选" }}", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Text(
            "无购买替代：${item.noBuyAlternative.ifBlank { "待核对" }}",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
}

/**
 * Matches gapKind exactly. "行为" and "服务" share jade, and blank or unknown kinds are neutral; the
 * lead pill's text itself falls back to "缺口" when the kind is blank.
 */
private fun gapTone(kind: String): PillTone = when (kind) {
    "行为" -> PillTone.Jade
    "环境" -> PillTone.Gold
    "补证" -> PillTone.Info
    "服务" -> PillTone.Jade
    else -> PillTone.Neutral
}

/**
 * Sends a fixed-format suggestion built from the item's name and reason to the profile's patient,
 * with a null encounterId sent as an empty string. The caller treats a null return as success and
 * any string as the failure text.
 */
private suspend fun recommendError(vm: DoctorViewModel, profile: OpsProfile, item: SelectionItem): String? {
    return vm.sendCareMessage(
        subjectId = profile.patientId,
        encounterId = profile.encounterId ?: "",
        body = "医养选品建议：${item.name}。${item.reason}。请确认是否采用；医生端不产生订单。",
    )
}
