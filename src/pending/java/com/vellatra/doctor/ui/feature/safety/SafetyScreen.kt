/*
 * Renders a four-tab clinical safety check for one encounter, reading the encounter and its record
 * from the view model's collected state. The record's formula text is parsed into per-herb rows,
 * and a prescription rule set is loaded once in the background and checked against the herb names
 * to list pairing and pregnancy hits. The selected tab, the deferral flag, the confirmation flag
 * and the dialog visibility live only in remembered local state, so none of them is written back
 * to the model. The confirmation dialog is drawn after the main layout and is the only path that
 * sets the confirmed flag.
 */
package com.vellatra.doctor.ui.feature.safety

import androidx.compose.foundation.background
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SectionGroup
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.PrescriptionRuleArchive
import com.vellatra.doctor.data.PrescriptionRules

@Composable
fun SafetyScreen(model: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState recomposes the screen whenever the model's state emits, so encounter, record
    // and herbs below are recomputed from the latest lists each time.
    val state by model.state.collectAsState()
    // The context is read here during composition because the archive load inside the effect below
    // runs in a coroutine, where composition locals cannot be read.
    val ctx = LocalContext.current
    // find returns the first encounter whose id matches, or null; the null case is handled by the
    // early return further down.
    val encounter = state.encounters.find { it.id == encounterId }
    // The record is looked up separately by encounter id and may be null even when the encounter
    // exists, so every later use goes through safe calls.
    val record = state.records.find { it.encounterId == encounterId }
    val formula = record?.formula
    // A missing record or formula is parsed as an empty string. Every parsed line becomes a row
    // with the fixed status 待核对 and a fixed review note, so no row built here is ever 正常.
    val herbs = FormulaTools.parseLines(formula ?: "").map {
        HerbCheck(it.name, it.dose, "待核对", "剂量与相互作用须药师复核")
    }
    // Holds an index into the tabs list: 0 overview, 1 compatibility and dose, 2 concomitant
    // medication, 3 risk decision. Each tab body below is an if on this value.
    var activeTab by remember { mutableIntStateOf(0) }
    // confirmed is set only by the dialog's confirm button and is cleared by the defer button.
    // deferred is set by the defer button and never cleared on this screen. All of these survive
    // recomposition but reset when the screen leaves composition.
    var confirmed by remember { mutableStateOf(false) }
    var deferred by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // 配伍禁忌规则库；读取失败时为空，不影响其它分析维度。
    var loadedRules by remember { mutableStateOf<PrescriptionRules?>(null) }
    // Keyed on Unit, the load runs once when the screen enters composition, not on every
    // recomposition. Until it finishes, loadedRules stays null, and tab 1 treats null as still
    // loading. Any Exception thrown by load is turned into null here.
    LaunchedEffect(Unit) {
        loadedRules = try {
            PrescriptionRuleArchive.load(ctx)
        } catch (e: Exception) {
            null
        }
    }

    // The early return comes after every remember and LaunchedEffect call, so those run in the
    // same order whether or not the encounter exists. It also skips the confirmation dialog at the
    // end.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("临床安全检查", onBack = onBack)
            Text(
                "就诊记录不存在。",
                Modifier.padding(20.dp),
                color = DoctorPalette.inkFaint
            )
        }
        return
    }

    // A label's position in this list is the activeTab value that its body checks, so reordering
    // the labels changes which body each pill opens.
    val tabs = listOf("安全总览", "配伍剂量", "合并用药", "风险决策")

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "临床安全检查",
            subtitle = "中药配伍 · 剂量 · 合并用药 · 风险决策",
            onBack = onBack,
            trailing = {
                StatusPill(if (confirmed) "已确认" else "待确认", if (confirmed) PillTone.Jade else PillTone.Gold)
            }
        )
        // weight(1f) gives the scrolling column the height left below the top bar, so the top bar
        // stays fixed while the content scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 患者信息条
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2
                        )
                    }
                    StatusPill(encounter.patient.tag, PillTone.Gold)
                }
            }

            // 检查概览
            SectionCard(
                title = "安全检查概览",
                trailing = {
                    StatusPill(
                        if (confirmed) "已确认" else "待医师确认",
                        if (confirmed) PillTone.Jade else PillTone.Gold
                    )
                }
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatTile("${herbs.size}", "本次方药", modifier = Modifier.weight(1f))
                    // Because every row is built as 待核对, this count always equals herbs.size; for
                    // example, 6 parsed herbs show 6 in both tiles. The tone is Gold whenever any
                    // herb exists.
                    StatTile(
                        "${herbs.count { it.status != "正常" }}",
                        "待药师核对",
                        tone = if (herbs.isEmpty()) PillTone.Neutral else PillTone.Gold,
                        modifier = Modifier.weight(1f)
                    )
                    // Uses the Risk tone as soon as one risk exists, whatever its level; levels
                    // only matter in the per-row pills and in tab 3.
                    StatTile(
                        "${encounter.risks.size}",
                        "风险提示",
                        tone = if (encounter.risks.isEmpty()) PillTone.Neutral else PillTone.Risk,
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "配伍禁忌依据公版歌诀（十八反 / 十九畏 / 妊娠禁忌）；剂量与合并用药须经药典与相互作用库核对。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // Tapping a pill writes its index straight into activeTab, the same state that the
            // navigation buttons at the end of each tab set.
            SegmentedPills(tabs, activeTab, onSelect = { activeTab = it })

            if (activeTab == 0) {
                SectionGroup(title = "风险总览", trailing = {}) {
                    // An empty risk list shows a note that no record does not mean no risk, rather
                    // than any all-clear message.
                    if (encounter.risks.isEmpty()) {
                        Text(
                            "本次就诊未记录风险提示。",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            "未记录不等于无风险；如需评估请先补齐病史、过敏史与合并用药。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    } else {
                        // A level containing 高, for example 高风险, gets the Risk tone; anything
                        // else, for example 中, gets Gold. Tab 3 uses the same test to count high
                        // risks.
                        encounter.risks.forEach { r ->
                            val high = r.level.contains("高")
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    r.text,
                                    color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f)
                                )
                                Spacer(Modifier.size(6.dp))
                                StatusPill(r.level, if (high) PillTone.Risk else PillTone.Gold)
                            }
                        }
                    }
                }
                // Moves to tab 1, where the formula and the rule hits are shown.
                PrimaryButton("开始全面安全检查", onClick = { activeTab = 1 })
            }

            if (activeTab == 1) {
                // 当前处方：展示本次记录的方药与辨证（无则引导先完善病案）。
                val hasFormula = !record?.formula.isNullOrBlank()
                // hasFormula is false when the record is null, the formula is null, or it is only
                // whitespace; a formula of "  " therefore shows 未录入.
                SectionGroup(
                    title = "当前处方",
                    trailing = {
                        StatusPill(
                            if (hasFormula) "本次记录" else "未录入",
                            if (hasFormula) PillTone.Gold else PillTone.Neutral
                        )
                    }
                ) {
                    if (!hasFormula) {
                        Text(
                            "本次未录入方药；请先完成医案与开方后再做配伍核对。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    } else {
                        // Syndrome and treatment lines appear only when they are non-blank. The
                        // formula text itself is shown exactly as stored, not as the parsed rows.
                        record?.syndrome?.takeIf { it.isNotBlank() }?.let {
                            Text("辨证：$it", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                        record?.treatment?.takeIf { it.isNotBlank() }?.let {
                            Text("治法：$it", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                        Text(
                            record?.formula ?: "",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // 配伍安全分析：每味核对状态 + 已检规则与核对范围（据公版歌诀；规则库未加载时不宣称已检查）。
                val rules = loadedRules
                // Only the herb names are passed to check, never the doses. While the rules are
                // null there are no hits, so nothing is listed before loading finishes.
                val pairHits = rules?.check(herbs.map { it.name }) ?: emptyList()
                // 十八反 / 十九畏命中数；妊娠禁忌另行提示孕产状态。
                val conflictHits = pairHits.count { it.type != "妊娠禁忌" }
                // The first matching branch wins. With herbs present and rules loaded, one 十八反 hit
                // plus one pregnancy hit gives "1 项需复核". A pregnancy hit alone gives "需确认孕产状态",
                // and no hits give "未见配伍禁忌".
                SectionGroup(
                    title = "配伍安全分析",
                    trailing = {
                        StatusPill(
                            when {
                                herbs.isEmpty() -> "未录入方药"
                                rules == null -> "规则库加载中"
                                conflictHits > 0 -> "$conflictHits 项需复核"
                                pairHits.isNotEmpty() -> "需确认孕产状态"
                                else -> "未见配伍禁忌"
                            },
                            when {
                                // The tone is Neutral unless there are herbs and the rules are
                                // loaded. After that, conflict hits outrank pregnancy hits: Risk,
                                // then Gold, then Jade.
                                herbs.isNotEmpty() && rules != null ->
                                    if (conflictHits > 0) PillTone.Risk else if (pairHits.isNotEmpty()) PillTone.Gold else PillTone.Jade
                                else -> PillTone.Neutral
                            }
                        )
                    }
                ) {
                    // Only a note is added here; the loops below still run and draw nothing,
                    // because herbs and pairHits are both empty.
                    if (herbs.isEmpty()) {
                        Text(
                            "未录入方药，暂不进行配伍核对；请先在医案中填写处方。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Every row shows its name, dose and note from the parsed formula. The pill is
                    // Gold because the status is never 正常 in this file.
                    herbs.forEach { h ->
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(h.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                                    Spacer(Modifier.size(6.dp))
                                    Text(h.dose, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                                }
                                Text(h.note, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            StatusPill(h.status, if (h.status == "正常") PillTone.Jade else PillTone.Gold)
                        }
                    }
                    // 已检出的配伍规则；妊娠禁忌以金色底色单列提醒。
                    pairHits.forEach { hit ->
                        Spacer(Modifier.height(6.dp))
                        // The card colour and the title colour both follow hit.type, so pregnancy
                        // hits read gold and every other hit type reads in the risk colours.
                        Column(
                            Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (hit.type == "妊娠禁忌") DoctorPalette.goldSoft else DoctorPalette.riskSoft)
                                .padding(10.dp)
                        ) {
                            Text(
                                "${hit.type}：${hit.title}",
                                color = if (hit.type == "妊娠禁忌") DoctorPalette.gold else DoctorPalette.risk,
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium
                            )
                            Text(hit.detail, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    // The counts come from the loaded rule set, not from the hits. For example, 8
                    // herbs with a rule set of 18 pairs and 40 pregnancy entries reads 核对 8 味, 共
                    // 18 对, 40 味.
                    Text(
                        when {
                            rules == null -> "正在读取公版配伍规则；加载完成前不宣称已检查。"
                            else -> "已按公版歌诀核对 ${herbs.size} 味（十八反 / 十九畏共 ${rules.pairCount} 对、妊娠禁忌 ${rules.pregnancyCount} 味）；药典剂量规则与合理用药库尚未接入，未知药品不得宣称已检查。"
                        },
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }

                // 公版规则原文（据《珍珠囊补遗药性赋》通行本；历代取舍不一，仅作复核提示）。
                rules?.let { r ->
                    SectionGroup(title = "公版规则原文", trailing = {}) {
                        // Each entry is destructured into a heading and its verse text and shown
                        // in the order that versesByType yields them.
                        r.versesByType.forEach { (name, verse) ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Text(name, color = DoctorPalette.jade, style = MaterialTheme.typography.labelMedium)
                                Text(verse, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                        Text(
                            "据《珍珠囊补遗药性赋》通行本；历代取舍不一，仅作复核提示。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Moves to tab 2.
                GhostButton("查看处方详情", onClick = { activeTab = 2 })
            }

            if (activeTab == 2) {
                SectionGroup(
                    title = "患者当前用药",
                    trailing = {
                        StatusPill(
                            if (encounter.medication.isBlank()) "未记录" else "病历记录",
                            if (encounter.medication.isBlank()) PillTone.Neutral else PillTone.Gold
                        )
                    }
                ) {
                    // Blank or whitespace-only medication text counts as not recorded, matching
                    // the 未记录 pill above.
                    if (encounter.medication.isBlank()) {
                        Text(
                            "本次就诊未记录合并用药；请先补齐后再做相互作用核对。",
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall
                        )
                    } else {
                        Text(
                            encounter.medication,
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                SectionGroup(
                    title = "相互作用分析",
                    trailing = {},
                    content = {}
                )
                SectionGroup(
                    title = "特殊人群提示",
                    trailing = {}
                ) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("年龄", color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
                        Text("${encounter.patient.age} 岁", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("既往史", color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
                        // ifBlank shows 未记录 for an empty or whitespace-only past history.
                        Text(
                            encounter.pastHistory.ifBlank { "未记录" },
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    Text(
                        "高龄、肝肾功能、孕产状态等需医师结合检查结果判断，系统不自动下调剂量。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                GhostButton("查看调整方案", onClick = { activeTab = 3 })
            }

            if (activeTab == 3) {
                // Uses the same 高 substring test as the overview rows, so a level like 较高 also
                // counts as high.
                val highRiskCount = encounter.risks.count { it.level.contains("高") }
                // High risk outranks any risk; the Neutral 待医师判断 status is shown only when the
                // risk list is empty.
                SectionGroup(
                    title = "用药决策",
                    trailing = {
                        StatusPill(
                            when {
                                highRiskCount > 0 -> "有高风险，须先处理"
                                encounter.risks.isNotEmpty() -> "需人工复核"
                                else -> "待医师判断"
                            },
                            when {
                                highRiskCount > 0 -> PillTone.Risk
                                encounter.risks.isNotEmpty() -> PillTone.Gold
                                else -> PillTone.Neutral
                            }
                        )
                    }
                ) {
                    Text(
                        buildString {
                            append("本次就诊记录 ${encounter.risks.size} 条风险提示")
                            if (highRiskCount > 0) append("，其中 $highRiskCount 条高风险")
                            append("。系统不合成用药安全总分，也不自动加减药味剂量；是否调整、如何调整须医师判断。")
                        },
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                SectionGroup(title = "调整建议", trailing = {}) {}
                SectionGroup(title = "急症风险筛查", trailing = {}) {}

                SectionGroup(title = "专家操作") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f)) {
                            // Only switches back to tab 1; no record is edited from here.
                            GhostButton("修改处方", onClick = { activeTab = 1 })
                        }
                        Box(Modifier.weight(1f)) {
                            // Deferring also clears confirmed, but confirming later does not clear
                            // deferred, so both banners below can show at once.
                            GhostButton(
                                if (deferred) "已标记暂缓" else "暂缓使用",
                                onClick = {
                                    deferred = true
                                    confirmed = false
                                }
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Does not set confirmed itself; it only opens the dialog, whose confirm
                    // button does that.
                    PrimaryButton(
                        if (confirmed) "已确认核对" else "确认已核对",
                        onClick = { showConfirm = true }
                    )
                }
                // Both banners reflect local state only, so they disappear when the screen leaves
                // composition.
                if (deferred) {
                    InfoBanner("已标记暂缓使用（仅本页状态，未写入医嘱）；须医师决定是否调整或停用。", tone = PillTone.Gold)
                }
                if (confirmed) {
                    InfoBanner("已确认核对（仅本页状态，未写入审计）；处方仍须签署与药师审方。", tone = PillTone.Jade)
                }
            }

            // Shown below every tab, whichever one is selected.
            Text(
                "配伍禁忌来自公版歌诀；药典剂量、合理用药库与药师审方尚未接入，本页不可用于真实开方。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    // The dialog is composed after the main column, so it appears above it. The dismiss request
    // and the cancel button only hide it; confirmed changes only through the confirm button.
    if (showConfirm) {
        SecureAlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    confirmed = true
                }) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text("取消")
                }
            },
            title = { Text("确认已核对？") },
            text = {}
        )
    }
}
