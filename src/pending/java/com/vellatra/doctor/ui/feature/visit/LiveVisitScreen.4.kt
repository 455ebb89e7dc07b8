package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.LiveFactRecord

// Lazy list content of the live visit screen: sticky stepper header, the input row,
// key issues, the tab pills and the sections shown for the selected tab.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.liveVisitItems(
    encounter: Encounter,
    onConfirmStep: () -> Unit,
    patientName: String,
    visitDate: String,
    transcript: androidx.compose.runtime.MutableState<String>,
    draft: androidx.compose.runtime.MutableState<String>,
    tabState: androidx.compose.runtime.MutableIntState,
    onVoiceFlow: () -> Unit,
    onAssistAction1: () -> Unit,
    onAssistAction2: () -> Unit,
    onAssistAction3: () -> Unit,
    onAssistAction4: () -> Unit,
    onAssistAction5: () -> Unit,
    onAssistAction6: () -> Unit,
    onOpenFourExam: () -> Unit,
    // 结构化事实确认 state + 手动笔记 state
    factsState: androidx.compose.runtime.MutableState<List<LiveFactRecord>>,
    notesState: androidx.compose.runtime.MutableState<List<String>>,
    noteDraft: androidx.compose.runtime.MutableState<String>,
    noteDialogOpen: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Sticky header that stays pinned while the list scrolls. The opaque paper background keeps
    // rows scrolling underneath from showing through the stepper.
    stickyHeader {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.paper)
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            androidx.compose.foundation.layout.Column {
                // Step 2 is shown as active and step 1 as completed. Only a click on step 1 does
                // anything: it calls onConfirmStep. Clicks on every other step are ignored.
                com.vellatra.doctor.core.design.VisitStepper(
                    activeIndex = 2,
                    onStepClick = { index ->
                        if (index == 1) onConfirmStep()
                    },
                    completedSteps = setOf(1),
                )
                Text(
                    text = "诊后需完成事实确认并签署后进入；当前计时与记录已自动保存。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }

    item {
        liveVisitInput(patientName, visitDate, transcript, draft)
    }

    item {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // At most the first three key issues are shown. A shorter list shows fewer pills, and
            // an empty list leaves the row blank.
            encounter.keyIssues.take(3).forEach { issue ->
                StatusPill(issue, tone = PillTone.Neutral)
            }
        }
    }

    item {
        // The pill order sets the tab numbers checked below: 0 问诊, 1 闻诊, 2 舌诊, 3 脉诊, 4 总结.
        // Reordering these labels changes which sections each tab shows.
        SegmentedPills(
            options = listOf("问诊", "闻诊", "舌诊", "脉诊", "总结"),
            selected = visitTab(tabState),
            onSelect = { setVisitTab(tabState, it) },
        )
    }

    item {
        // This button is shown on every tab, because it is not gated by visitTab.
        GhostButton("语音侍诊流程（ASR 未接入）", onClick = onVoiceFlow)
    }

    item {
        // This item is always added to the list but renders nothing unless tab 1 is selected. Tabs
        // 2 and 3 below are gated differently: their item is added only when that tab is selected.
        if (visitTab(tabState) == 1) {
            SectionCard(title = "侍诊辅助") {
                assistSectionContent(
                    onTransmission = onAssistAction1,
                    onFalseTrue = onAssistAction2,
                    onProbeRemove = onAssistAction3,
                    onCeramicUncovered = onAssistAction4,
                    onHeartTeachingCard = onAssistAction5,
                    onRenewPasscert = onAssistAction6,
                )
            }
        }
    }

    // 舌诊 Tab（tab==2）
    if (visitTab(tabState) == 2) {
        // Only the first 舌象 entry is used, and any later ones are ignored. The kind must match
        // this exact string. When there is no match, the pill reads 待采集 with the Gold tone.
        val tongueFinding = encounter.fourExam.firstOrNull { it.kind == "舌象" }
        item {
            SectionCard(
                title = "舌诊",
                trailing = {
                    val quality = tongueFinding?.quality ?: "待采集"
                    StatusPill(
                        text = quality,
                        tone = if (tongueFinding?.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                // A finding that exists but has an empty findings list is treated the same as a
                // missing one. It gets the "not collected" text, never a normal result.
                if (tongueFinding != null && tongueFinding.findings.isNotEmpty()) {
                    Text(
                        text = tongueFinding.findings.joinToString("、"),
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "${tongueFinding.source} · ${tongueFinding.capturedAt}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Text(
                        text = "未采集，不推断为正常。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                GhostButton("进入四诊采集", onClick = onOpenFourExam)
            }
        }
    }

    // 脉诊 Tab（tab==3）
    if (visitTab(tabState) == 3) {
        // Only the first 脉象 entry is used, and the kind must match this exact string. The missing
        // and empty cases follow the tongue tab above.
        val pulseFinding = encounter.fourExam.firstOrNull { it.kind == "脉象" }
        item {
            SectionCard(
                title = "脉诊",
                trailing = {
                    val quality = pulseFinding?.quality ?: "待采集"
                    StatusPill(
                        text = quality,
                        tone = if (pulseFinding?.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                    )
                },
            ) {
                if (pulseFinding != null && pulseFinding.findings.isNotEmpty()) {
                    Text(
                        text = pulseFinding.findings.joinToString("、"),
                        color = DoctorPalette.ink,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "${pulseFinding.source} · ${pulseFinding.capturedAt}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else {
                    Text(
                        text = "未采集，不推断为正常；单通道不得冒充寸关尺。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.height(8.dp))
                GhostButton("进入四诊采集", onClick = onOpenFourExam)
            }
        }
    }

    // 总结 Tab（tab==4）：按 encounter.risks 的 level 分 S3(高)/S2(中)，S1 为 encounter.missing 缺项。
    item {
        if (visitTab(tabState) == 4) {
            SectionCard(title = "提示分级") {
                // Levels are matched by exact string. A risk whose level is neither 高 nor 中 lands
                // in neither list, so it is neither counted nor shown on this tab.
                val high = encounter.risks.filter { it.level == "高" }
                val middle = encounter.risks.filter { it.level == "中" }
                val missing = encounter.missing
                // 分级计数条：S3/S2/S1 各用对应色
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The three counters always appear in S3, S2, S1 order and get equal widths
                    // through weight(1f). A count of 0 is still shown.
                    listOf(
                        Triple("S3 高优先", high.size, DoctorPalette.risk),
                        Triple("S2 需关注", middle.size, DoctorPalette.gold),
                        Triple("S1 信息补全", missing.size, DoctorPalette.info),
                    ).forEach { (label, count, tone) ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(tone.copy(alpha = 0.10f))
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(count.toString(), color = tone, style = MaterialTheme.typography.titleMedium)
                            Text(label, color = tone, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                Text(
                    text = "S3 需立即处理 · S2 需复核 · S1 记录观察；分级仅提示优先级，不构成诊断。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 6.dp),
                )
                // S3/S2 风险卡：riskSoft/goldSoft 底 + risk/gold 强调色
                high.forEach { risk ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.riskSoft)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.risk,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "S3 · ${risk.text}",
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                middle.forEach { risk ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.goldSoft)
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Icon(
                            Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.gold,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "S2 · ${risk.text}",
                            color = DoctorPalette.gold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // This note depends only on S3 and S2 being empty. Missing items (S1) do not
                // suppress it.
                if (high.isEmpty() && middle.isEmpty()) {
                    Text(
                        text = "未记录 S3/S2 提示；未记录不代表无风险。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // S1 缺项提示
                if (missing.isNotEmpty()) {
                    // The S1 line appears only when encounter.missing has entries. Those entries
                    // are joined with 、 into a single line.
                    Text(
                        text = "S1 · 待补信息：" + missing.joinToString("、"),
                        color = DoctorPalette.info,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Text(
                    text = "提示按优先级分级展示，不遮挡问诊、不替代医师判断；AI 不下诊断。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }

    item {
        if (visitTab(tabState) == 0) {
            SectionCard(
                title = "实时结构化事实",
                trailing = {
                    // 未确认数端显
                    val facts = factsOf(factsState)
                    val unconfirmed = facts.count { !it.confirmed }
                    StatusPill(
                        text = when {
                            // The empty check must come first. An empty list also has unconfirmed
                            // == 0 and would otherwise show 已全部确认.
                            facts.isEmpty() -> "未记录"
                            unconfirmed == 0 -> "已全部确认"
                            else -> "待确认 ${unconfirmed}"
                        },
                        tone = when {
                            // Same ordering as the label: an empty list gets the Neutral tone, not
                            // Jade.
                            facts.isEmpty() -> PillTone.Neutral
                            unconfirmed == 0 -> PillTone.Jade
                            else -> PillTone.Gold
                        },
                    )
                },
            ) {
                // 确认进度条 + 点击切换确认的事实列表。
                val facts = factsOf(factsState)
                // This count feeds both the progress text and the bar. For example, 2 confirmed
                // out of 5 shows "确认进度 2/5" and a bar at 0.4.
                val confirmed = facts.count { it.confirmed }
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (facts.isEmpty()) "未记录结构化事实" else "确认进度 $confirmed/${facts.size}",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(modifier = Modifier.weight(1f))
                    if (facts.isNotEmpty()) {
                        Text(
                            text = "点击卡片切换确认",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                if (facts.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    // The isNotEmpty guard keeps facts.size from being 0 here. Without it, 0/0
                    // would give NaN progress.
                    ThinProgress(progress = confirmed.toFloat() / facts.size.toFloat())
                }
                Spacer(Modifier.height(10.dp))
                facts.forEach { fact ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (fact.confirmed) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
                            // 以 fact.id 为 key 附加一次；点击时按 id 在最新 state 中切换确认
                            .pointerInput(fact.id) {
                                detectTapGestures {
                                    // Every record with this id is flipped. Duplicate ids would
                                    // therefore toggle together. A new list is assigned, with the
                                    // changed record replaced through copy rather than modified in
                                    // place, so the state receives a new value.
                                    factsState.value = factsState.value.map { record ->
                                        if (record.id == fact.id) record.copy(confirmed = !record.confirmed) else record
                                    }
                                }
                            }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A confirmed fact shows a jade check. An unconfirmed one shows the mic
                        // icon in faint ink, matching the jadeSoft / inkWash row background.
                        Icon(
                            if (fact.confirmed) Icons.Default.CheckCircle else Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (fact.confirmed) DoctorPalette.jade else DoctorPalette.inkFaint,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = fact.text,
                                color = DoctorPalette.ink,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The status suffix follows fact.confirmed, so it flips on the same
                            // tap as the icon and background.
                            Text(
                                text = "${fact.source} · ${if (fact.confirmed) "已确认" else "待医师确认"}",
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                }
                Text(
                    text = "未确认的事实不进入签署医案；录音未接入，不回放原音。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }

    item {
        if (visitTab(tabState) == 0) {
            SectionCard(title = "手动记录") {
                // 手动笔记列表；按钮清空草稿并打开补记弹窗。
                val notes = notesOf(notesState)
                // The placeholder appears only when there are no notes. Once a note exists, the
                // list replaces it.
                if (notes.isEmpty()) {
                    Text(
                        text = "暂无记录。语音转写未接入，可用下方按钮手动补记。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                notes.forEach { note ->
                    Text(
                        text = note,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(DoctorPalette.inkWash)
                            .padding(8.dp),
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .clip(RoundedCornerShape(DoctorShape.control))
                        .background(DoctorPalette.jadeSoft)
                        .clickable {
                            // The draft is cleared before the dialog opens, so text left from an
                            // earlier entry never shows up in a new note.
                            setNoteDraft(noteDraft, "")
                            setNoteDialogOpen(noteDialogOpen, true)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Mic,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DoctorPalette.jade,
                        )
                        Spacer(modifier = Modifier.size(6.dp))
                        Text(
                            text = "手动补记一句（不生成 AI 结论）",
                            color = DoctorPalette.jade,
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }
        }
    }

    item {
        if (visitTab(tabState) == 1) {
            // On tab 1 this section renders with an empty body, so only its title is shown.
            SectionCard(title = "语音指令（未接入）") {}
        }
    }

}
