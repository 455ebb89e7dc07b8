package com.vellatra.doctor.ui.feature.insight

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection

/**
 * 证据关联：按来源分区展示四诊/设备数据/既往史/用药，以及候选与证据缺口。
 * 「跨源关联」仅占位，不做跨源推断。
 */
@Composable
fun InsightScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenHints: () -> Unit,
    onConfirm: () -> Unit = {},
    onResolveGaps: () -> Unit = {},
) {
    val state by vm.state.collectAsState()
    val enc = state.encounters.find { it.id == encounterId }
    // Tab state survives recomposition only; remember is not saved, so recreating the screen
    // resets the view to index 0 (four-exam).
    var tab by remember { mutableIntStateOf(0) }

    // An unknown id renders a minimal page and returns early. Because state is collected, the full
    // screen composes once the encounter appears.
    if (enc == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "证据关联", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }

    val ops = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    // Trend samples are keyed by patient, not by encounter. A patient without samples gets an
    // empty list.
    val trend = state.trends[enc.patient.id].orEmpty()

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "证据关联",
            subtitle = "${enc.patient.name} · 按来源陈列证据",
            onBack = onBack,
            trailing = {
                StatusPill(text = "只读", tone = PillTone.Neutral)
            },
        )
        // weight(1f) lets the scrolling content take only the leftover height, which keeps the
        // bottom action row pinned on screen.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {

            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(enc.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${enc.patient.name} · ${enc.patient.gender} · ${enc.patient.age}岁",
                            style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink)
                        Text(enc.chiefComplaint, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint,
                            maxLines = 2)
                    }
                }
            }

            InfoBanner("实时关联模型未接入。本页只按来源展示已采集证据，不做跨源推断。", PillTone.Info)

            SectionCard(title = "分析概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    val domainTone = when {
                        enc.fourExam.isEmpty() -> PillTone.Neutral
                        else -> PillTone.Info
                    }
                    // The tile counts entries whose qualityTone is not "missing" against all
                    // entries. For example, 3 usable out of 4 shows "3/4". An empty list shows
                    // "未记录" instead of "0/0".
                    StatTile(
                        value = if (enc.fourExam.isEmpty()) "未记录" else "${enc.fourExam.count { it.qualityTone != "missing" }}/${enc.fourExam.size}",
                        label = "四诊可用",
                        tone = domainTone,
                        modifier = Modifier.weight(1f),
                    )
                    StatTile(
                        value = trend.size.toString(),
                        label = "趋势样本",
                        modifier = Modifier.weight(1f),
                    )
                    // A null profile means no assessment exists. The tile then shows a dash, a
                    // different label and a neutral tone. With a profile, zero gaps is jade and
                    // one or more gaps is risk.
                    StatTile(
                        value = if (ops == null) "—" else ops.gapDomains.size.toString(),
                        label = if (ops == null) "未建立评估" else "证据缺口",
                        tone = if (ops == null) PillTone.Neutral else if (ops.gapDomains.isEmpty()) PillTone.Jade else PillTone.Risk,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            val tabs = listOf("四诊证据", "设备数据", "既往史", "用药情况")
            SegmentedPills(options = tabs, selected = tab, onSelect = { tab = it })

            // The indices must follow the order of the tabs list above. Any index other than 0 to
            // 2 falls through to the medication section.
            val sectionTitle = when (tab) {
                0 -> "四诊证据"
                1 -> "设备数据"
                2 -> "既往史"
                else -> "用药情况"
            }
            SectionCard(title = sectionTitle) {
                // This uses the same index mapping as sectionTitle, so the title and body always
                // show the same source.
                when (tab) {
                    0 -> if (enc.fourExam.isEmpty()) {
                        Text("尚未采集四诊。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    } else {
                        enc.fourExam.forEach { fx ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(fx.kind, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade,
                                    modifier = Modifier.width(40.dp))
                                // An empty findings list joins to an empty string, so the "待补"
                                // placeholder is shown instead.
                                Text(fx.findings.joinToString("、").ifBlank { "待补" },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = if (fx.qualityTone == "missing") DoctorPalette.inkFaint else DoctorPalette.inkSoft,
                                    modifier = Modifier.weight(1f))
                                StatusPill(
                                    text = fx.quality,
                                    tone = if (fx.qualityTone == "ok") PillTone.Jade else PillTone.Gold,
                                )
                            }
                        }
                    }
                    1 -> {
                        if (trend.isEmpty()) {
                            Text("暂无设备时序数据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                        } else {
                            trend.forEach { pt ->
                                Text("· ${pt.label} · 睡眠 ${"%.1f".format(pt.sleepHours)}h · HRV ${pt.hrv}",
                                    style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft,
                                    modifier = Modifier.padding(vertical = 2.dp))
                            }
                            Spacer(Modifier.height(4.dp))
                            Text("设备数据用于趋势，不替代临床测量与检验。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
                    2 -> {
                        val past = enc.pastHistory
                        // Blank text, including whitespace only, shows the placeholder in the
                        // faint colour.
                        Text(if (past.isBlank()) "未记录既往史。" else past,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (past.isBlank()) DoctorPalette.inkFaint else DoctorPalette.inkSoft)
                    }
                    else -> {
                        val med = enc.medication
                        Text(if (med.isBlank()) "未记录用药情况。" else med,
                            style = MaterialTheme.typography.bodySmall,
                            color = if (med.isBlank()) DoctorPalette.inkFaint else DoctorPalette.inkSoft)
                    }
                }
            }

            // The count pill is shown even when there are zero candidates.
            SectionCard(title = "候选与证据缺口", trailing = {
                StatusPill(text = "${enc.candidates.size} 项候选", tone = PillTone.Gold)
            }) {
                if (enc.candidates.isEmpty()) {
                    Text("未返回候选辨证。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    enc.candidates.forEach { c ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(c.name, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink,
                                    fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                                Spacer(Modifier.size(6.dp))
                                // Every candidate calls the same onConfirm, and no candidate is
                                // passed to it.
                                Text("去确认", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.clickable(onClick = onConfirm))
                            }
                            if (c.support.isNotBlank()) Text("支持：${c.support}", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
                            // against is nullable while support is not. Each line is shown only
                            // when its text is non-blank.
                            if (!c.against.isNullOrBlank()) Text("反证：${c.against}", color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // A null profile yields an empty list, so the gap line and its button are hidden
                // both when there are no gaps and when there is no assessment.
                val gaps = ops?.gapDomains.orEmpty()
                if (gaps.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text("待补：${gaps.joinToString("、") { it.name }}", color = DoctorPalette.risk, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    GhostButton(text = "去三层状态处理缺口", onClick = onResolveGaps)
                }
            }

            // 跨源关联：占位，实时关联模型未接入
            SectionCard(title = "跨源关联") {
                Text(
                    text = "关联结论与每条候选证据均需医生复核；AI 不签字。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            Text("关联结果不落诊断；AI 不签字。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                GhostButton(text = "返回", onClick = onBack)
            }
            // Weights of 1 to 1.3 give the primary button about 57% of the row width (1.3 / 2.3).
            Box(modifier = Modifier.weight(1.3f), contentAlignment = Alignment.TopStart) {
                PrimaryButton(text = "下一步：低干扰提示", onClick = onOpenHints)
            }
        }
    }
}
