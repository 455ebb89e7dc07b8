package com.vellatra.doctor.ui.feature.rxadjust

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.PrescriptionRuleArchive
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RecordDraft

@Composable
fun RxAdjustScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    val record = state.records.firstOrNull { it.encounterId == encounterId }
    val formula = record?.formula.orEmpty()
    // Only the saved formula is parsed. Additions on this page live in extraDrugs until persisted.
    val baseLines = FormulaTools.parseLines(formula)
    val ctx = LocalContext.current
    var rules by remember { mutableStateOf<PrescriptionRules?>(null) }
    // Index 0..2 follows the option order in SegmentedPills and the branches of the when below.
    // These must stay aligned.
    var selectedTab by remember { mutableIntStateOf(0) }
    var extraDrugs by remember { mutableStateOf(setOf<String>()) }
    var drugInput by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }

    // This runs once per entry into composition. Any load exception leaves rules null, which the
    // safety tab shows as still loading.
    LaunchedEffect(Unit) {
        rules = try {
            PrescriptionRuleArchive.load(ctx)
        } catch (e: Exception) {
            null
        }
    }

    // This returns before the helpers below are declared, so they can use encounter as non-null,
    // for example in RecordDraft.from.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "方药调整与确认", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // Record draft with the non-blank existing formula followed by the drugs added on this page.
    fun draftWithAdditions(): RecordDraft {
        // The record's fields are passed by position. Reordering these arguments would silently
        // swap fields of the same type.
        val draft = if (record != null) {
            RecordDraft(
                record.chiefComplaint,
                record.presentIllness,
                record.fourExam,
                record.syndrome,
                record.treatment,
                record.formula,
                record.advice,
                record.followUp,
                record.syndromeAnalysis,
                record.formulaAnalysis,
                record.nursing,
                record.outcome,
            )
        } else {
            RecordDraft.from(encounter)
        }
        // The trimmed existing formula comes first and is dropped if blank. Each addition follows
        // on its own line. For example, formula "  " with {"陈皮 6g"} saves as "陈皮 6g".
        return draft.copy(
            formula = (listOf(draft.formula.trim()).filter { it.isNotBlank() } + extraDrugs).joinToString("\n"),
        )
    }

    // Additions are cleared after saving. If the saved formula comes back through record, the next
    // save would otherwise append the same additions again.
    fun persistDraft() {
        vm.saveDraft(encounterId, draftWithAdditions())
        extraDrugs = emptySet()
        drugInput = ""
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper), verticalArrangement = Arrangement.Top) {
        DoctorTopBar(
            title = "方药调整与确认",
            subtitle = encounter.patient.name + " · " + (record?.syndrome ?: "辨证待确认"),
            onBack = onBack,
            trailing = {
                StatusPill(
                    text = "${baseLines.size + extraDrugs.size} 味",
                    tone = PillTone.Neutral,
                )
            },
        )

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 本次方药（记录真值）
            SectionCard(title = "本次方药", trailing = {}) {
                // The raw formula text is shown even when parsing finds no lines. A null record
                // shows the prompt, but an empty formula shows empty text.
                Text(
                    record?.formula ?: "尚未填写方药，须医师先完成辨证与方药录入。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.inkSoft,
                )
                Spacer(Modifier.height(8.dp))
                if (baseLines.isEmpty()) {
                    Text(
                        "未从方药中解析出结构化药味；可直接在下方加减，或返回医案填写「药名+剂量」。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
                baseLines.forEach { line ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            line.name,
                            modifier = Modifier.width(70.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.ink,
                        )
                        Text(
                            line.dose,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkSoft,
                        )
                        Text(
                            line.usage,
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.inkFaint,
                        )
                    }
                }
                extraDrugs.forEach { line ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StatusPill("加", tone = PillTone.Jade)
                        Spacer(Modifier.width(6.dp))
                        Text(
                            line,
                            style = MaterialTheme.typography.bodySmall,
                            color = DoctorPalette.jade,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            "移除",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.risk,
                            modifier = Modifier.clickable { extraDrugs = extraDrugs - line },
                        )
                    }
                }
            }

            SectionCard(title = "加减药物", trailing = {}) {
                DoctorField(
                    label = "添加药味",
                    value = drugInput,
                    onValueChange = { drugInput = it },
                    placeholder = "药名 + 剂量，如：陈皮 6g",
                )
                Spacer(Modifier.height(8.dp))
                GhostButton(text = "加入方药") {
                    // Input is trimmed and blank input is ignored. The same text twice collapses
                    // in the set, yet the message is still shown.
                    val t = drugInput.trim()
                    if (t.isNotBlank()) {
                        // Set plus keeps insertion order, so additions are saved in the order they
                        // were entered.
                        extraDrugs = extraDrugs + t
                        drugInput = ""
                        message = "已加入本页清单，尚未写入服务端"
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "系统不预置药味与剂量；加减须由医师填写并记录理由，特殊人群须复核。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            SegmentedPills(
                options = listOf("经典参考", "药物安全", "用法说明"),
                selected = selectedTab,
                onSelect = { selectedTab = it },
            )

            when (selectedTab) {
                0 -> {
                    SectionCard(
                        title = "经典参考",
                        trailing = {},
                        content = {},
                    )
                }
                1 -> {
                    val r = rules
                    // Added drugs are free text, so the drug name is the text before the first
                    // space, then before the first full-width comma. For example, "陈皮 6g" gives
                    // "陈皮" and "陈皮，6g" gives "陈皮". "陈皮6g" has neither separator and is passed on
                    // whole.
                    val names = baseLines.map { it.name } + extraDrugs.map {
                        it.substringBefore(" ").substringBefore("，")
                    }
                    // Until rules loads, this is an empty list. An empty list here does not mean
                    // the check passed.
                    val hits = r?.check(names) ?: emptyList()
                    // Every hit that is not a pregnancy hit counts as needing review, so any other
                    // rule type raises this count.
                    val incomp = hits.count { it.type != "妊娠禁忌" }
                    SectionCard(
                        title = "药物安全",
                        trailing = {
                            StatusPill(
                                text = when {
                                    // Order matters here. An empty formula is reported before the
                                    // loading state, and loading is reported before any count.
                                    // While rules is null, hits is empty, so the later branches
                                    // cannot fire.
                                    names.isEmpty() -> "未录入方药"
                                    r == null -> "规则库加载中"
                                    incomp > 0 -> "$incomp 项需复核"
                                    hits.isNotEmpty() -> "需确认孕产状态"
                                    else -> "未见配伍禁忌"
                                },
                                tone = when {
                                    names.isEmpty() || r == null -> PillTone.Neutral
                                    incomp > 0 -> PillTone.Risk
                                    hits.isNotEmpty() -> PillTone.Gold
                                    else -> PillTone.Jade
                                },
                            )
                        },
                        content = {
                            listOf(
                                "配伍禁忌（十八反 / 十九畏）" to (if (incomp > 0) "$incomp 项" else "通过"),
                                "妊娠禁忌（公版歌诀）" to (if (hits.any { it.type == "妊娠禁忌" }) "需确认孕产状态" else "未涉及"),
                                "剂量与特殊人群" to "未接入",
                                "中西药相互作用" to "未接入",
                                "过敏史" to "未确认",
                            ).forEach { (label, mark) ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The tone is picked by matching the exact mark text. Marks
                                    // like "N 项" and "需确认孕产状态" fall through to Risk, so renaming a
                                    // mark changes its colour.
                                    StatusPill(
                                        text = mark,
                                        tone = when (mark) {
                                            "通过", "未涉及" -> PillTone.Jade
                                            "未确认" -> PillTone.Gold
                                            "未接入" -> PillTone.Neutral
                                            else -> PillTone.Risk
                                        },
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        label,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = DoctorPalette.inkSoft,
                                    )
                                }
                            }
                            hits.forEach { hit ->
                                val pregnancy = hit.type == "妊娠禁忌"
                                Spacer(Modifier.height(6.dp))
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(
                                            if (pregnancy) DoctorPalette.goldSoft else DoctorPalette.riskSoft,
                                        )
                                        .padding(10.dp),
                                ) {
                                    Text(
                                        "${hit.type}：${hit.title}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = if (pregnancy) DoctorPalette.gold else DoctorPalette.risk,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Text(
                                        hit.detail,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = DoctorPalette.inkSoft,
                                    )
                                }
                            }
                            Text(
                                if (r == null) {
                                    "正在读取公版配伍规则；加载完成前不宣称已检查。"
                                } else {
                                    "已按公版歌诀核对 ${names.size} 味（十八反 / 十九畏共 ${r.pairCount} 对、妊娠禁忌 ${r.pregnancyCount} 味）；药典剂量与合理用药库尚未接入，未知药品不得宣称已检查。"
                                },
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        },
                    )
                }
                2 -> {
                    SectionCard(
                        title = "用法与剂数",
                        trailing = {
                            val dose = FormulaTools.parseDoses(record?.formula.orEmpty())
                            StatusPill(
                                text = if (dose != null && dose > 0) "$dose 剂" else "未标注",
                                tone = if (dose != null && dose > 0) {
                                    PillTone.Jade
                                } else {
                                    PillTone.Neutral
                                },
                            )
                        },
                        content = {
                            Text(
                                record?.advice?.takeIf { it.isNotBlank() } ?: "本次未填写医嘱。",
                                style = MaterialTheme.typography.bodySmall,
                                color = if (record?.advice?.isNotBlank() == true) {
                                    DoctorPalette.inkSoft
                                } else {
                                    DoctorPalette.inkFaint
                                },
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                "用法用量以医师医嘱为准；煎服模板未接入，系统不代写饮食、运动与监测建议。",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                        },
                    )
                }
            }

            message?.let { InfoBanner(it, tone = PillTone.Jade) }

            Text(
                "方药调整须经药师审方；机构 CA 与时间戳未接入，签署以服务端记录为准。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Box(Modifier.weight(1f)) {
                GhostButton(text = "暂存调整") {
                    // Save comes first, then the message is set. The message survives because it
                    // is not cleared by persistDraft.
                    persistDraft()
                    message = "已写入本机医案草稿，尚未签署"
                }
            }
            Box(Modifier.weight(1.3f)) {
                PrimaryButton(text = "提交签署") {
                    // Additions exist only in this screen's remembered state, so they are
                    // persisted before navigating away, or they would be lost with it.
                    persistDraft()
                    onOpenPost()
                }
            }
        }
    }
}
