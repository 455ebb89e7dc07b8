/*
 * Builds the prescription and medical-record confirmation screen for one encounter. It looks up
 * the encounter and its record in the view model's state and parses the record's formula text into
 * herb lines. It loads the compatibility rule set once, in the background, and checks the herb
 * names against it. The results fill a safety card, then the prescription table, the record
 * summary and the advice card follow. Signing does not happen here: the bottom button only calls
 * onOpenPost, with a label that depends on whether the record is already SIGNED.
 */
package com.vellatra.doctor.ui.feature.rxconfirm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.FormulaTools
import com.vellatra.doctor.data.PrescriptionRuleArchive
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RecordStatus

/**
 * 处方医案确认页：展示处方安全复核（十八反 / 十九畏、妊娠禁忌）、处方表、医案摘要与医嘱；签署在诊后页完成。
 * 药典剂量、中西药相互作用与过敏史在页面中标注为未接入。
 */
@Composable
fun RxConfirmScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit, onOpenPost: () -> Unit) {
    // collectAsState recomposes the screen on every state emission, and the encounter and record
    // are looked up by encounterId again each time; the record can be missing even when the
    // encounter exists.
    val state by vm.state.collectAsState()
    val enc = state.encounters.find { it.id == encounterId }
    val rec = state.records.find { it.encounterId == encounterId }
    // With no record, the formula falls back to an empty string, so line parsing and dose parsing
    // run on empty text rather than on null.
    val formula = rec?.formula ?: ""
    val lines = FormulaTools.parseLines(formula)
    // 配伍规则异步加载一次；加载失败时保持为空。
    val ctx = LocalContext.current
    // The rules live across recompositions in remember. Null covers both "not loaded yet" and
    // "load failed", and the labels below treat the two the same way.
    var rules by remember { mutableStateOf<PrescriptionRules?>(null) }
    // The Unit key runs the load once while this screen stays in composition. It is not rerun when
    // encounterId changes, and any Exception becomes null.
    LaunchedEffect(Unit) { rules = try { PrescriptionRuleArchive.load(ctx) } catch (e: Exception) { null } }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        // return@Column leaves the Column lambda early, so only the top bar and this message are
        // drawn when the encounter is missing.
        if (enc == null) { DoctorTopBar("开方与医案确认", onBack = onBack); Text("就诊记录不存在。", Modifier.padding(20.dp), color = DoctorPalette.inkFaint); return@Column }
        val signed = rec?.status == RecordStatus.SIGNED
        // takeLast(6) shows the last six characters of the id; a shorter id is shown whole.
        DoctorTopBar("开方与医案确认", "${enc.patient.name} · 就诊尾号 ${enc.id.takeLast(6)}", onBack = onBack, trailing = { StatusPill(if (signed) "已签署" else "待签署", if (signed) PillTone.Jade else PillTone.Gold) })
        // weight(1f) gives the scrolling middle all the height left above the fixed bottom bar.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 处方安全复核：按规则库核对十八反、十九畏与妊娠禁忌；未接入的项目逐项如实标注。
            val hits = rules?.check(lines.map { it.name }).orEmpty()
            val pregnancyFlag = hits.any { it.type == "妊娠禁忌" }
            // Every hit whose type is not the pregnancy type counts as a pairing conflict. For
            // example, 2 pair hits plus 1 pregnancy hit give a count of 2 with pregnancyFlag true.
            val contraIndicFlagCount = hits.count { it.type != "妊娠禁忌" }
            SectionCard(title = "处方安全复核", trailing = {
                val safetyLabel = when {
                    // Order decides the label. An empty formula wins even while the rules load,
                    // and conflicts outrank pregnancy. In the example above, the label reads "2
                    // 项需复核", not the pregnancy prompt.
                    lines.isEmpty() -> "未录入方药"
                    rules == null -> "规则库加载中"
                    contraIndicFlagCount > 0 -> "$contraIndicFlagCount 项需复核"
                    pregnancyFlag -> "需确认孕产状态"
                    else -> "未见配伍禁忌"
                }
                StatusPill(safetyLabel, when {
                    // The tone branches follow the same order as the label, so the colour always
                    // matches the text.
                    lines.isEmpty() || rules == null -> PillTone.Neutral
                    contraIndicFlagCount > 0 -> PillTone.Risk
                    pregnancyFlag -> PillTone.Gold
                    else -> PillTone.Jade
                })
            }) {
                // These are five fixed rows. The tone below is chosen from the value string, so a
                // count such as "2 项" falls to the else branch and shows as Risk.
                listOf(
                    "配伍禁忌（十八反 / 十九畏）" to if (contraIndicFlagCount > 0) "$contraIndicFlagCount 项" else "通过",
                    "妊娠禁忌（公版歌诀）" to if (pregnancyFlag) "需确认孕产状态" else "未涉及",
                    "药典剂量" to "未接入",
                    "中西药相互作用" to "未接入",
                    "过敏禁用" to "未确认",
                ).forEach { (k, v) ->
                    val tone = when (v) { "通过", "未涉及" -> PillTone.Jade; "未接入" -> PillTone.Neutral; "未确认" -> PillTone.Gold; else -> PillTone.Risk }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        StatusPill(v, tone); Spacer(Modifier.width(8.dp)); Text(k, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // 逐条显示命中项：妊娠禁忌以金色提示，配伍禁忌以风险色显示。
                hits.forEach { hit ->
                    val gold = hit.type == "妊娠禁忌"
                    // Each hit gets its own spacer and tinted block; the gold test uses the same
                    // type string as the counts above.
                    Spacer(Modifier.height(6.dp))
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (gold) DoctorPalette.goldSoft else DoctorPalette.riskSoft).padding(10.dp)) {
                        Text("${hit.type}：${hit.title}", color = if (gold) DoctorPalette.gold else DoctorPalette.risk, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                        Text(hit.detail, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        // The verse line appears only when the hit carries non-blank verse text.
                        if (hit.verse.isNotBlank()) Text("原文：${hit.verse}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(6.dp))
                // The else branch runs only when rules is non-null. The !! is still needed because
                // a delegated var cannot be smart-cast. The herb count is lines.size, including
                // duplicates.
                Text(if (rules == null) "正在读取公版配伍规则；加载完成前不宣称已检查。" else "已按公版歌诀核对 ${lines.size} 味（十八反 / 十九畏共 ${rules!!.pairCount} 对、妊娠禁忌 ${rules!!.pregnancyCount} 味）；药典剂量、相互作用库与过敏史仍未接入，须药师复核。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // 处方表
            SectionCard(title = "处方", trailing = { val d = FormulaTools.parseDoses(formula); StatusPill("${lines.size} 味 · ${d ?: 0} 剂", PillTone.Neutral) }) {
                // This text shows whenever parsing yields no lines, including when there is no
                // record. The header pill then reads 0 味, and a null dose count is also shown as
                // 0.
                if (lines.isEmpty()) Text("尚未从本次方药中解析出药味。请先完成方药填写，或由药师按医嘱录入。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                else {
                    // The header weights 1.1 / 1 / 1.3 match the data rows below, so the columns
                    // stay aligned.
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("药材", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1.1f))
                        Text("规格", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                        Text("用法", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1.3f))
                    }
                    lines.forEach { ln ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            // The first column stacks the herb name with its dose beneath it.
                            Column(Modifier.weight(1.1f)) { Text(ln.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall); Text(ln.dose, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall) }
                            // A blank processing value is shown as a dash; usage is shown
                            // unchanged, even when blank.
                            Text(ln.processing.ifBlank { "—" }, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
                            Text(ln.usage, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1.3f))
                        }
                    }
                }
            }
            // 医案摘要
            SectionCard(title = "医案摘要", trailing = { StatusPill(rec?.let { "v${it.version}" } ?: "未保存", if (rec == null) PillTone.Neutral else PillTone.Jade) }) {
                // Only the syndrome also falls back on a blank value. The other fields fall back
                // only when there is no record, so a blank string shows as an empty row. The chief
                // complaint always comes from the encounter.
                listOf("主诉" to enc.chiefComplaint, "辨证" to (rec?.syndrome?.ifBlank { "待医师确认" } ?: "待医师确认"), "治法" to (rec?.treatment ?: "未填写"), "方药" to (rec?.formula ?: "未填写"), "医嘱" to (rec?.advice ?: "未填写")).forEach { (k, v) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        // A fixed 44dp label column keeps the values aligned across rows.
                        Text(k, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(44.dp))
                        Text(v, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    }
                }
            }
            // 医嘱与签署
            SectionCard(title = "医嘱与签署", trailing = { StatusPill(if (signed) "已签署" else "待医师签署", if (signed) PillTone.Jade else PillTone.Gold) }) {
                // Null or blank advice shows the placeholder in the faint colour; otherwise the
                // text is shown in the softer ink.
                Text(rec?.advice?.ifBlank { "本次未填写医嘱。" } ?: "本次未填写医嘱。", color = if (rec?.advice.isNullOrBlank()) DoctorPalette.inkFaint else DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(8.dp))
                Text("医嘱由医师本人填写；语音确认未接入，系统不代写。生成医案后进入签署，签署须二次身份核验。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            // This notice sits outside the cards, as the last item in the scroll area.
            Text("AI 不签署、不诊断；处方须医师签署与药师审方。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        // The bar sits outside the scroll Column, so the button stays visible at any scroll
        // position.
        Column(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            // Both labels call the same onOpenPost; only the text changes with the signed status.
            PrimaryButton(if (signed) "查看已签署医案" else "前往诊后页签署", onClick = { onOpenPost() })
        }
    }
}
