/*
 * Renders a read-only longitudinal view of one patient, located through an encounter id in the
 * view model's state. Every value is derived on each recomposition from that state. The patient's
 * records are split into signed ones (timeline, counts, corrections) and unsigned drafts (counted
 * only). Follow-ups are filtered by patient id, and the ops profile comes from
 * OpsProjection.profileForEncounter. The profile drives the stage, adherence, domain and method
 * sections, each of which falls back to a notice when data is absent. The only mutable state is a
 * local read flag set by the bottom button.
 */
package com.vellatra.doctor.ui.feature.memory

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorBrand
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.InfoIconChip
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.ThinProgress
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection
import com.vellatra.doctor.data.RecordStatus

/**
 * Longitudinal clinical memory for a patient, built from the records, follow-ups
 * and ops profile already held in state (SIGNED records for the timeline, the ops
 * projection for stage/domains/five-method execution), plus a disclosure of the
 * layers that are not available.
 */
@Composable
fun MemoryScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState subscribes to the state flow, so each new state recomposes the screen and
    // recomputes every filtered list below.
    val state by vm.state.collectAsState()
    // Lookup is by encounter id; with duplicate ids the first match wins, and no match sends
    // control to the fallback branch.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // Plain remember keeps the flag only while this composable stays in composition; it is not
    // written to the view model, so leaving the screen resets it to false.
    var marked by remember { mutableStateOf(false) }

    // The early return skips the profile lookup and all record filtering, leaving only the top bar
    // and a not-found message.
    if (encounter == null) {
        Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "临床记忆", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }

    // The result may be null; sections 1, 4, 5 and 6 each guard against that with a null check or
    // an empty-list default.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // Filtering by patient id rather than encounter id makes the timeline span all of the
    // patient's encounters. sortedBy on the signedAt string orders lexicographically, so blank
    // timestamps sort before all others.
    val signed = state.records.filter { it.patientId == encounter.patient.id && it.status == RecordStatus.SIGNED }.sortedBy { it.signedAt }
    // Every status other than SIGNED counts as a draft here, whatever its exact value.
    val drafts = state.records.count { it.patientId == encounter.patient.id && it.status != RecordStatus.SIGNED }
    // A signed record with version above 1 counts as a correction. For example, signed versions 1,
    // 2 and 3 give two revisions.
    val revisions = signed.filter { it.version > 1 }
    // All follow-ups for the patient are counted, with no status filter applied.
    val followUps = state.followUps.filter { it.patientId == encounter.patient.id }

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "临床记忆 · 长期状态",
            subtitle = "${encounter.patient.name} · 本机构可回溯记录",
            onBack = onBack,
            trailing = { DoctorBrand() },
        )
        // weight(1f) gives the scrolling column the height left after the top bar and bottom row,
        // which keeps the action row pinned. Because padding comes after verticalScroll, the
        // padding scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 1. Patient card
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            maxLines = 2,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Without a profile a fixed not-in-stage label is shown instead of a stage.
                    StatusPill(profile?.stage?.label ?: "未进入阶段", tone = PillTone.Gold)
                }
            }

            // 2. Long-term overview
            SectionCard(title = "长期概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Jade tone marks that at least one signed record exists; with none the tile
                    // stays neutral.
                    StatTile(
                        "${signed.size}",
                        "已签医案",
                        modifier = Modifier.weight(1f),
                        tone = if (signed.isNotEmpty()) PillTone.Jade else PillTone.Neutral,
                    )
                    StatTile(
                        "${followUps.size}",
                        "随访计划",
                        modifier = Modifier.weight(1f),
                    )
                    // Any correction switches the tile to gold, so zero revisions reads as the
                    // normal case.
                    StatTile(
                        "${revisions.size}",
                        "更正版本",
                        modifier = Modifier.weight(1f),
                        tone = if (revisions.isEmpty()) PillTone.Jade else PillTone.Gold,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // first() and last() run only in the else branch, where signed is non-empty. They
                // give the lexicographically smallest and largest signedAt after the sort above.
                val overview = if (signed.isEmpty()) "尚无已签医案，长期状态无法形成。"
                else "首次 ${signed.first().signedAt.ifBlank { "未记录" }} · 最近 ${signed.last().signedAt.ifBlank { "未记录" }}"
                Text(overview, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                // Drafts appear only in this note and are kept out of every count and the
                // timeline.
                if (drafts > 0) {
                    Text(
                        "另有 $drafts 条未签草稿，不计入长期状态。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            // 3. Key timeline: SIGNED records only
            SectionCard(title = "关键节点", trailing = { InfoIconChip() }) {
                if (signed.isEmpty()) {
                    Text("暂无记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // takeLast(6) keeps the six latest by sort order. With 9 signed records,
                    // indices 3 through 8 are shown, oldest of those at the top.
                    signed.takeLast(6).forEach { rec ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                            // A blank timestamp shows a dash. Otherwise only the first 10
                            // characters are kept, so any longer tail is cut off.
                            Text(
                                rec.signedAt.ifBlank { "—" }.take(10),
                                modifier = Modifier.width(76.dp),
                                color = DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    rec.syndrome.ifBlank { "辨证未填写" },
                                    color = DoctorPalette.ink,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    rec.formula.ifBlank { "方药未填写" },
                                    color = DoctorPalette.inkSoft,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            // The version pill appears only on corrected records, matching the
                            // revisions count above.
                            if (rec.version > 1) StatusPill("v${rec.version}", tone = PillTone.Gold)
                        }
                    }
                }
            }

            // 4. Stage & adherence (ops projection: stage/day/adherence/nextReview)
            SectionCard(title = "阶段与依从性") {
                // Sections 4 to 6 read the same profile, so a missing profile shows a notice in
                // each of them.
                if (profile == null) {
                    Text("服务端未返回稳态评估，无法展示阶段与依从性。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("当前阶段", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        Text("${profile.stage.label} · 第 ${profile.day} 天", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("依从性", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        Column(modifier = Modifier.weight(1f)) {
                            // Adherence is treated as a percentage; 75 becomes 0.75 for the
                            // progress bar, while the text below shows the raw value.
                            ThinProgress(profile.adherence / 100f)
                            Text("${profile.adherence}%", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text("下次复诊", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        Text(profile.nextReview.ifBlank { "未排期" }, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // 5. Four-domain coverage (ops projection: code/name/stateLabel/state)
            SectionCard(title = "四域长期覆盖") {
                // A null profile and an empty domain list both lead to the same notice.
                val domains = profile?.domains ?: emptyList()
                if (domains.isEmpty()) {
                    Text("服务端未返回四域覆盖。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    domains.forEach { d ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(d.code, modifier = Modifier.width(20.dp), color = DoctorPalette.jade, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
                            Text(d.name, modifier = Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                            // The match is exact and case-sensitive, so any state other than the
                            // two listed values, including unknown ones, gets the risk tone.
                            val tone = when (d.state) {
                                "available" -> PillTone.Jade
                                "declined" -> PillTone.Neutral
                                else -> PillTone.Risk
                            }
                            // The pill shows the server-provided label, while the tone comes from
                            // the state code; the two are not checked against each other.
                            StatusPill(d.stateLabel, tone = tone)
                        }
                    }
                }
            }

            // 6. Five-method execution (ops projection: name/done/total/ratio)
            SectionCard(title = "五法执行") {
                // As with domains, a null profile and an empty list share one notice.
                val methods = profile?.methods ?: emptyList()
                if (methods.isEmpty()) {
                    Text("服务端未返回五法方案。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    methods.forEach { m ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(m.name, modifier = Modifier.width(36.dp), color = DoctorPalette.ink, style = MaterialTheme.typography.labelSmall)
                            // The bar uses the supplied ratio as-is, and the done/total text is
                            // rendered separately, so this code does not recompute one from the
                            // other.
                            Box(modifier = Modifier.weight(1f)) { ThinProgress(m.ratio) }
                            Text("${m.done}/${m.total}", modifier = Modifier.width(38.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }

            // The read marker is local page state only
            if (marked) {
                // The banner appears only after the button below sets the flag, and it states that
                // the mark lives in page state only.
                InfoBanner(
                    "已标记已阅（仅本页状态，未写入审计）。",
                    tone = PillTone.Jade,
                )
            }
            // This disclosure is shown unconditionally at the end of the scroll content, whatever
            // data is present.
            Text(
                "跨机构档案、综合评分与趋势预测未接入；本页只做本机构记录回溯，不输出疗效结论。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The row sits outside the scrolling column, so both buttons stay visible while the
        // sections scroll.
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Back just calls the supplied callback and clears nothing; the read flag is
                // dropped only because the composable leaves composition.
                GhostButton("返回", onClick = { onBack() })
            }
            Box(modifier = Modifier.weight(1.3f)) {
                // Marking only flips the local flag with no view-model call, so nothing is
                // persisted. Pressing it again has no further effect, since the flag is never
                // reset here.
                GhostButton(
                    "标记已阅",
                    onClick = { marked = true },
                )
            }
        }
    }
}
