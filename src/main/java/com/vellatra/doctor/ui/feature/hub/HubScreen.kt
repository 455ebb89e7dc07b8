/*
 * Renders a read-only hub screen from the view model's state as a fixed top bar over a scrollable
 * stack of section cards. The cards show a fixed capability chain, the agent run records, the
 * device catalog and static governance notes. Agent runs and devices come from one collected state
 * value, so both sections reflect the same emission. The screen keeps no state of its own except
 * its scroll position, and it hands navigation back to the caller through onBack and onOpenAgents.
 */
package com.vellatra.doctor.ui.feature.hub

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.MaterialIcon
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * 物理 AI 中枢：展示能力链路、智能体运行记录与设备目录；
 * 服务端未返回数据的项显示「未接入」，不推断为正常。
 */
@Composable
fun HubScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenAgents: () -> Unit
) {
    // Each new value from vm.state triggers recomposition, and devices and runs below are re-read
    // from that value.
    val state by vm.state.collectAsState()
    val c = DoctorPalette
    val devices = state.opsDevices
    val runs = state.agentRuns

    Column(Modifier.fillMaxSize().background(c.paper)) {
        DoctorTopBar(
            title = "物理 AI 中枢",
            subtitle = "能力全景 · 不含真实设备运行",
            onBack = onBack,
            trailing = { MaterialIcon("hub", tint = c.ink) }
        )

        // weight(1f) gives this column only the height left under the top bar, so the bar stays
        // fixed while this part scrolls. Because padding comes after verticalScroll, the padding
        // scrolls with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            InfoBanner(
                "本页用于查看能力全景；设备运行与智能体状态均以服务端返回为准，无数据时不推断为正常。",
                PillTone.Info
            )

            // 能力链路（固定流程展示）
            SectionCard(title = "能力链路", trailing = {
                StatusPill("闭环", PillTone.Jade)
            }) {
                val steps = listOf("触达", "触控", "视觉", "决策", "AI", "确认", "执行", "追溯")
                // chunked(4) splits the eight steps into two rows of four, the first ending at
                // "AI" and the second starting at "确认". A ninth step would start a third row
                // holding one pill.
                steps.chunked(4).forEach { group ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        group.forEach { StatusPill(it, PillTone.Jade) }
                    }
                }
            }

            // 智能体：有运行记录才逐条展示（最多 6 条），否则显示未接入
            SectionCard(title = "智能体", trailing = {
                StatusPill(
                    if (runs.isEmpty()) "未接入" else "${runs.size} 条记录",
                    if (runs.isEmpty()) PillTone.Neutral else PillTone.Gold
                )
            }) {
                // This uses the same emptiness test as the trailing pill, so the header label and
                // the body always agree.
                if (runs.isEmpty()) {
                    Text("智能体执行引擎未接入，暂无运行记录。", color = c.inkFaint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(6.dp))
                    // When runs is empty, this button is the only way on this screen to reach the
                    // agents view.
                    GhostButton("查看智能体监控", onClick = { onOpenAgents() })
                } else {
                    // take(6) keeps the first six runs in list order. With 10 runs, the header
                    // still reads "10 条记录" but only six rows appear.
                    runs.take(6).forEach { r ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(r.title, color = c.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // The text shown is status.label, but the tone is chosen by matching
                            // the enum constant's name as a string. A renamed or new constant
                            // falls through to Neutral without any compile error.
                            StatusPill(
                                r.status.label,
                                when (r.status.name) {
                                    "RUNNING" -> PillTone.Info
                                    "DONE" -> PillTone.Jade
                                    "FAILED" -> PillTone.Risk
                                    else -> PillTone.Neutral
                                }
                            )
                        }
                    }
                }
            }

            // 设备目录：来自服务端，为空则显示未接入
            SectionCard(title = "设备与数据层", trailing = {
                StatusPill(
                    if (devices.isEmpty()) "未接入" else "${devices.size} 类",
                    if (devices.isEmpty()) PillTone.Neutral else PillTone.Jade
                )
            }) {
                if (devices.isEmpty()) {
                    Text("服务端未返回设备目录，无法显示设备运行状态。", color = c.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    // Every device is listed, with no cap like the one on runs.
                    devices.forEach { d ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(d.name, color = c.ink, style = MaterialTheme.typography.bodySmall)
                                Text(d.kind, color = c.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            // The status is matched against two exact strings, and any other
                            // value, including one with stray whitespace, gets the Neutral tone.
                            StatusPill(d.status, when (d.status) { "可用" -> PillTone.Jade; "预览" -> PillTone.Gold; else -> PillTone.Neutral })
                        }
                    }
                }
            }

            // 安全与治理
            SectionCard(title = "安全与治理") {
                // These governance lines are fixed text and do not depend on the view model's
                // state.
                Text("· AI 只给建议与草稿，不直接写入阳性结论与处方", color = c.inkSoft, style = MaterialTheme.typography.bodySmall)
                Text("· 每一步可见可控，异常自动暂停并上报人工", color = c.inkSoft, style = MaterialTheme.typography.bodySmall)
                Text("· 全链路数字化追溯，支持舌象复核与报告审计", color = c.inkSoft, style = MaterialTheme.typography.bodySmall)
                Text("· 患者端不提供具体中药名、剂量、单复方调剂", color = c.inkSoft, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
