/*
 * Renders, for one encounter, a read-only check of which evidence a twin model would read, with no
 * scores or predictions. It collects the view model's state and looks up the encounter by id. If
 * none matches, it shows only a top bar and a not-found message. Otherwise it asks OpsProjection
 * for the encounter's ops profile and derives a domain list and a ready count, which feed both the
 * HDEB card header and the model card. Below the patient header come the four-exam findings,
 * domain coverage, fixed model-status rows and a placeholder prediction card, then a warning when
 * both evidence sources are empty.
 */
package com.vellatra.doctor.ui.feature.twin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProjection

@Composable
fun TwinScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState recomposes the screen on every state emission, so the encounter and profile
    // lookups below re-run against the latest lists.
    val state by vm.state.collectAsState()
    // The first encounter with a matching id wins; any later duplicates are ignored.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // The early return lets everything after this block use encounter as non-null.
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("多模态数字孪生", null, onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }
    // When no profile is found, domains becomes empty and readyCount is 0, which drives the "未知"
    // and "服务端未返回四域覆盖" branches further down.
    val profile = OpsProjection.profileForEncounter(state.opsProfiles, encounterId)
    val domains = profile?.domains ?: emptyList()
    // Counts domains whose isGap is false. For example, four domains with one gap give 3.
    val readyCount = domains.count { !it.isGap }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("多模态数字孪生", "研究性框架 · 引擎未接入", onBack, trailing = {
            StatusPill("研究", tone = PillTone.Gold)
        })
        // weight(1f) gives this column the height left under the top bar. Because padding comes
        // after verticalScroll, the padding is inside the scrolled content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(encounter.chiefComplaint, color = DoctorPalette.inkFaint, maxLines = 2,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            InfoBanner(
                "孪生引擎尚未接入。本页只核对「模型将读取哪些证据」，不产出状态分值、融合度或预测结论。",
                PillTone.Info,
            )

            // Four-exam evidence
            SectionCard(title = "输入证据 · 四诊", trailing = {
                val ready = encounter.fourExam.count { it.qualityTone != "missing" }
                val value = if (encounter.fourExam.isEmpty()) "未记录" else "$ready/${encounter.fourExam.size} 可用"
                StatusPill(value, PillTone.Neutral)
            }) {
                if (encounter.fourExam.isEmpty()) {
                    Text("尚未采集四诊。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    encounter.fourExam.forEach { finding ->
                        val available = finding.qualityTone != "missing"
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(finding.kind, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium, modifier = Modifier.width(40.dp))
                            Column(Modifier.weight(1f)) {
                                // An empty findings list joins to an empty string, and ifBlank
                                // turns it into "待补".
                                val text = finding.findings.joinToString("、").ifBlank { "待补" }
                                Text(text, color = if (available) DoctorPalette.inkSoft else DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                                Text("${finding.source} · ${finding.capturedAt}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            // Uses the same "missing" test as the header count, so the pills
                            // always agree with the ready total.
                            StatusPill(if (available) "可用" else "缺失", if (available) PillTone.Jade else PillTone.Risk)
                        }
                    }
                }
            }

            // HDEB four-domain evidence
            SectionCard(title = "输入证据 · HDEB 四域", trailing = {
                StatusPill("$readyCount/${domains.size.coerceAtLeast(4)} 就绪", PillTone.Neutral)
            }) {
                if (domains.isEmpty()) {
                    Text("服务端未返回四域覆盖。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    domains.forEach { domain ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The fixed 20.dp width keeps the name column aligned across rows,
                            // whatever the code's length.
                            Text(domain.code, color = DoctorPalette.jade, style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium, modifier = Modifier.width(20.dp))
                            Column(Modifier.weight(1f)) {
                                Text(domain.name, color = DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
                                // Falls back to plain whenever value is blank.
                                Text(domain.value.ifBlank { domain.plain }, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            // The pill text comes from stateLabel, and its tone from state.
                            // "available" maps to Jade, "declined" to Neutral, and any other
                            // string to Risk. The header count uses isGap instead, so the two come
                            // from different fields.
                            StatusPill(domain.stateLabel, when (domain.state) {
                                "available" -> PillTone.Jade
                                "declined" -> PillTone.Neutral
                                else -> PillTone.Risk
                            })
                        }
                    }
                }
            }

            // Model status and evidence coverage
            SectionCard(title = "模型与版本") {
                // All rows are constant except evidence completeness, which reads "未知" when there
                // are no domains and otherwise uses readyCount over the unclamped domain count.
                val rows = listOf(
                    "孪生引擎" to "未接入（不产出分值）",
                    "输入范围" to "四诊原件、HDEB 四域、设备时序、既往医案",
                    "证据完整性" to if (domains.isEmpty()) "未知" else "$readyCount/${domains.size} 域就绪",
                    "证据哈希" to "未接入（证据哈希待接入）",
                )
                // The destructuring takes each Pair apart into its label and value. The 72.dp
                // label width keeps the values in one column.
                rows.forEach { (key, value) ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
                        Text(key, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
                        Text(value, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }

            // This card is static and does not depend on the encounter or the profile.
            SectionCard(title = "预测与建议") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StatusPill("未接入", PillTone.Risk)
                    Spacer(Modifier.size(8.dp))
                    Text("预测、融合度与建议需孪生引擎支撑；当前不输出。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Shown only when both sources are empty. A missing profile counts as empty domains,
            // so an encounter with no four-exam data and no profile triggers it.
            if (encounter.fourExam.isEmpty() && domains.isEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text("当前没有任何可用输入，孪生能力无法启动。", color = DoctorPalette.risk,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
