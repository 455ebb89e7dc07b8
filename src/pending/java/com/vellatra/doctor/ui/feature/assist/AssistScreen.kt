package com.vellatra.doctor.ui.feature.assist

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection

/**
 * 仅整理已采集事实、展示候选辨证；不生成方药或风险建议。
 */
@Composable
fun AssistScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenRxConfirm: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // If the id is not in state, show only a not-found view and stop; everything below may assume
    // encounter is non-null.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("侍诊辅助", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // May be null when no four-domain profile exists for this encounter; later sections branch on
    // that.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // Counts every exam whose tone is not "missing", so "partial" or other tones still count as
    // collected; e.g. four exams with one missing show "3/4 四诊".
    val validExamCount = encounter.fourExam.count { it.qualityTone != "missing" }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "侍诊辅助",
            subtitle = "${encounter.patient.name} · 仅整理已采集事实",
            onBack = onBack,
        )
        // weight(1f) gives the scrolling content all height left over, which keeps the action row
        // pinned at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // 患者条
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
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
                }
            }

            InfoBanner(
                "实时辅助模型未接入。本页只做事实整理与候选展示，不生成方药或风险建议。",
                PillTone.Info,
            )

            // 已采集事实（四诊质量来自就诊 fourExam）
            SectionCard(
                title = "已采集事实",
                trailing = {
                    StatusPill("${validExamCount}/${encounter.fourExam.size} 四诊", PillTone.Neutral)
                },
            ) {
                if (encounter.keyIssues.isNotEmpty()) {
                    Text("关键问题", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    for (issue in encounter.keyIssues) {
                        Text(
                            "· $issue",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                    // The gap is added only when key issues were shown, so an encounter without
                    // them starts directly with the exam rows.
                    Spacer(Modifier.height(6.dp))
                }
                if (encounter.fourExam.isEmpty()) {
                    Text("尚未采集四诊。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    for (exam in encounter.fourExam) {
                        Row(
                            Modifier.fillMaxWidth().padding(vertical = 3.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Text(
                                exam.kind,
                                color = DoctorPalette.jade,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.width(40.dp),
                            )
                            Text(
                                exam.findings.joinToString("、").ifBlank { "待补" },
                                color = if (exam.qualityTone == "missing") DoctorPalette.inkFaint else DoctorPalette.inkSoft,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                            StatusPill(
                                exam.quality,
                                if (exam.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                            )
                        }
                    }
                }
            }

            // 候选辨证
            SectionCard(
                title = "候选辨证",
                trailing = {
                    StatusPill("${encounter.candidates.size} 项 · 待医师确认", PillTone.Gold)
                },
            ) {
                if (encounter.candidates.isEmpty()) {
                    Text("未返回候选辨证。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    for (c in encounter.candidates) {
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Text(c.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                            if (c.support.isNotBlank()) {
                                Text("支持：${c.support}", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                            }
                            // against is nullable while support is not, so this needs the
                            // null-safe blank check.
                            if (!c.against.isNullOrBlank()) {
                                Text("反证：${c.against}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }
                // The disclaimer is shown even when no candidates came back.
                Spacer(Modifier.height(4.dp))
                Text(
                    "候选不等于结论；须在诊后医案中由医师确认。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // 证据缺口（基于四域）
            val gapDomains = profile?.gapDomains ?: emptyList()
            // gapDomains is empty when profile is null, so emptiness alone never means "no gaps";
            // the header and body both check profile and domains first.
            SectionCard(
                title = "证据缺口",
                trailing = {
                    when {
                        // Branch order matters: a null profile and a profile with no recorded
                        // domains also give an empty gapDomains, so they must be tested before the
                        // "no gaps" case, or an unrecorded profile would read as clean.
                        profile == null -> StatusPill("未记录", PillTone.Neutral)
                        profile.domains.isEmpty() -> StatusPill("未记录", PillTone.Neutral)
                        gapDomains.isEmpty() -> StatusPill("已记录域无缺口", PillTone.Jade)
                        else -> StatusPill("${gapDomains.size} 项", PillTone.Risk)
                    }
                },
            ) {
                // Same order as the header pill, so the badge and the body always agree on which
                // of the four states applies.
                if (profile == null) {
                    Text(
                        "尚未建立四域评估，无法判断缺口；请先在患者作战室完成建档与路径确认。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (profile.domains.isEmpty()) {
                    Text(
                        "四域尚未记录；未记录不等于无缺口。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (gapDomains.isEmpty()) {
                    Text(
                        "已记录的四域未发现缺口；候选仍须医师结合四诊判断。",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    for (gap in gapDomains) {
                        Text(
                            "· ${gap.name}：${gap.value.ifBlank { gap.plain }}",
                            color = DoctorPalette.risk,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                }
            }

            SectionCard(title = "辅助建议") {
            }
        }
        Row(
            Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { GhostButton("返回", onClick = onBack) }
            // Weights 1 : 1.3 give the primary button about 57% of the shared width (1.3 / 2.3).
            Box(Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) {
                PrimaryButton("下一步：开方与确认", onClick = onOpenRxConfirm)
            }
        }
    }
}
