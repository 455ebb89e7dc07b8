package com.vellatra.doctor.ui.feature.offline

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * 离线端侧：本次就诊的离线降级开关、离线可用能力、待同步与急症处置步骤。
 * 设备、网络与同步统计均未接入，只显示「未接入」，不显示推测值。
 */
@Composable
fun OfflineScreen(model: DoctorViewModel, id: String, back: () -> Unit) {
    val state by model.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == id }
    var message by remember { mutableStateOf<String?>(null) }

    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "离线端侧", onBack = back)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }
    // 离线开关跟随本次就诊的采集会话；无会话时不可切换
    val session = state.captureFor(id)
    val offline = session?.offline == true
    val s = ComposableSingletonsOfflineScreenKt

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "离线端侧",
            subtitle = "${encounter.patient.name} · ${if (offline) "离线降级中" else "在线"}",
            onBack = back,
            trailing = { StatusPill(if (offline) "离线" else "在线", if (offline) PillTone.Gold else PillTone.Jade) },
        )
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(title = "离线降级", trailing = { StatusPill(if (offline) "已开启" else "未开启", if (offline) PillTone.Gold else PillTone.Neutral) }) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("离线降级模式", color = DoctorPalette.ink, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            session?.let { "采集结果暂存本机，恢复在线后提交时同步；最近同步 ${it.lastSyncAt ?: "—"}" } ?: "尚无采集会话，无法切换离线模式",
                            color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    DoctorToggle(checked = offline) {
                        if (session == null) {
                            message = "尚无采集会话，无法切换离线模式。"
                        } else {
                            val now = model.toggleOffline(id)
                            message = if (now) "已进入离线降级：仅显示缓存，签署与处方核验须联网。" else "已恢复在线。"
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                s.offlineModeTips(this)
            }
            message?.let { InfoBanner(it, if (offline) PillTone.Gold else PillTone.Info) }
            SectionCard(title = "离线可用能力", trailing = s.textAvailablePill, content = s.offlineCapabilityRows)
            SectionCard(title = "设备状态", trailing = s.deviceNotConnectedPill) {
                s.deviceStatTiles(this)
                s.deviceRows(this)
                Spacer(Modifier.height(6.dp))
                s.deviceNotes(this)
            }
            SectionCard(title = "网络与同步", trailing = s.networkNotConnectedPill, content = s.networkNote)
            SectionCard(title = "待同步", trailing = s.pendingSyncNotConnectedPill, content = s.pendingSyncNote)
            SectionCard(title = "异常预警", content = s.alertNote)
            SectionCard(title = "急症处置", trailing = s.emergencyNotConnectedPill) {
                s.emergencyNote(this)
                Spacer(Modifier.height(8.dp))
                s.emergencySteps(this)
            }
            SectionCard(title = "事件时间线", content = s.timelineNote)
        }
        Row(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            GhostButton(text = "返回", onClick = back)
        }
    }
}
