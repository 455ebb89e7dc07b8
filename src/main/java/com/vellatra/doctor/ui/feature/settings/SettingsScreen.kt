/*
 * Renders the doctor app's local settings page as a scrolling stack of section cards and writes
 * each change back through the view model. The screen reads the current settings snapshot from the
 * view model's state flow. Every control builds a copy of that snapshot with one field changed and
 * passes it to updateSettings, so the new flow value drives the next recomposition. Two private
 * helpers draw the repeated controls: a row of single-choice text chips and a titled switch row.
 * Navigation is left to the caller through the back and elder-mode callbacks.
 */
package com.vellatra.doctor.ui.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.CollapsibleText
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorToggle
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel

@Composable
fun SettingsScreen(vm: DoctorViewModel, onBack: () -> Unit, onOpenElder: () -> Unit) {
    // collectAsState subscribes to the view model's state flow, so each emitted state recomposes
    // the whole screen and every control then reads the fresh settings.
    val state by vm.state.collectAsState()
    val settings = state.settings
    // Maps the stored float scale to a three-step index by thresholds rather than exact equality,
    // so nearby values still pick a step: 1.30 gives 2, 1.15 gives 1, and 1.05 or anything below
    // 1.1 gives 0. The same index drives both the summary pill and the segmented selector.
    val fontIndex = when { settings.fontScale >= 1.25f -> 2; settings.fontScale >= 1.1f -> 1; else -> 0 }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(title = "适老化与设备", subtitle = "字号 · 播报 · 离线 · 权限", onBack = onBack, trailing = { StatusPill("本机设置", PillTone.Neutral) })
        // weight(1f) lets this column take all height left under the top bar. verticalScroll comes
        // before padding, so the padding scrolls together with the content instead of staying
        // fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            InfoBanner("适老化只放大界面文字，不改变医学含义；语音播报尚未接入；会话锁已按后台 5 分钟执行。", tone = PillTone.Info)

            SectionCard(title = "本机状态", trailing = { StatusPill("仅本机", PillTone.Neutral) }) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The label list must stay in the same order as the index thresholds above,
                    // because fontIndex is used directly as the position in this list.
                    StatusPill(listOf("字号 标准", "字号 大", "字号 特大")[fontIndex], PillTone.Jade)
                    StatusPill("播报未接入", PillTone.Neutral)
                    // The text and the tone both change with the flag, so an enabled mode also
                    // changes the pill's color, not only its wording.
                    StatusPill(if (settings.offlineMode) "离线 开" else "离线 关", if (settings.offlineMode) PillTone.Gold else PillTone.Neutral)
                    StatusPill(if (settings.lockScreen) "锁屏 5 分钟" else "锁屏 关", if (settings.lockScreen) PillTone.Jade else PillTone.Neutral)
                }
                Spacer(Modifier.height(6.dp))
                Text("设置只影响本机呈现；不改变证据、结论与签署责任。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }

            SectionCard(title = "显示与语音") {
                Text("字号", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                Spacer(Modifier.height(6.dp))
                val options = listOf("标准", "大", "特大")
                // The selected index is turned back into a concrete scale: 2 becomes 1.30 and 1
                // becomes 1.15, with anything else becoming 1.00. Each written value passes its
                // own threshold in fontIndex, so a chosen step reads back as the same step.
                SegmentedPills(options, fontIndex, onSelect = { idx ->
                    vm.updateSettings(settings.copy(fontScale = when (idx) { 2 -> 1.30f; 1 -> 1.15f; else -> 1.00f }))
                })
                Spacer(Modifier.height(8.dp))
                Text("字号预览：今日门诊 / 待签署 / 随访任务", style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
                Spacer(Modifier.height(8.dp))
                GhostButton("切换极简模式（大字大按钮）", onClick = onOpenElder)
                Spacer(Modifier.height(10.dp))
                // Each toggle copies the settings captured in this composition and changes a
                // single field, so the other preferences are carried over unchanged.
                SettingToggle(title = "语音播报（未接入）", subtitle = "语音通道未接入；开关仅保存偏好，不朗读内容", checked = settings.voiceGuide) { vm.updateSettings(settings.copy(voiceGuide = it)) }
                SettingToggle(title = "离开自动锁屏", subtitle = "后台超过 5 分钟需重新核验账号密码；锁屏时清空剪贴板，不展示患者数据", checked = settings.lockScreen) { vm.updateSettings(settings.copy(lockScreen = it)) }
            }

            SectionCard(title = "大师智能体偏好", trailing = { StatusPill("未接入", PillTone.Neutral) }) {
                // The chosen chip's own text is stored as the setting value. Renaming an option
                // would stop an older stored value from matching any chip.
                ChipRow("话语风格", listOf("经典", "简明", "教学"), settings.agentStyle) { vm.updateSettings(settings.copy(agentStyle = it)) }
                ChipRow("决策保守度", listOf("保守", "均衡", "探索"), settings.agentRigor) { vm.updateSettings(settings.copy(agentRigor = it)) }
                SettingToggle(title = "保留中医术语", subtitle = "关闭后以白话解释，但原文与出处不变", checked = settings.agentTerminology) { vm.updateSettings(settings.copy(agentTerminology = it)) }
                Text("智能体模型未接入，偏好仅本机保存，暂不影响任何输出；也不改变证据、结论与签署责任。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }

            SectionCard(title = "离线与降级") {
                SettingToggle(title = "离线采集模式", subtitle = "仅保存偏好；采集页可单独切换离线，恢复后需重新提交", checked = settings.offlineMode) { vm.updateSettings(settings.copy(offlineMode = it)) }
                CollapsibleText(summary = "断网、相机占用、BLE 断连、签名失败时均保留人工路径与待签草稿；本机会话、草稿与快照使用 Android Keystore 加密存储；导出文件与原件影像的加密未接入。")
            }

            SectionCard(title = "设备权限") {
                Text("相机、麦克风、蓝牙等采集所需权限", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }

            SectionCard(title = "智能体 API 与数据源") {
                CollapsibleText(summary = "脉象、舌面、神态等多模态接口为模型未接入的建议性占位，仅供参考；大模型接入后，不替代脉诊与舌面终审。")
            }

            SectionCard(title = "账号与数据") {
                Text("账号中心：申请 / 注册为大夫", style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink)
                Text("本机数据边界：找回账号 / 删除本机账号", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
        }
    }
}

@Composable
private fun ChipRow(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // Draws a caption above a horizontal row of chips where at most one chip is highlighted;
    // clicking a chip reports its text to onSelect.
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        Spacer(Modifier.height(4.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            options.forEach { opt ->
                val sel = opt == selected
                // clip runs before background so the fill follows the rounded shape. clickable is
                // placed before padding, so the tap area also covers the chip's inner padding.
                Text(opt, modifier = Modifier
                    .clip(RoundedCornerShape(DoctorShape.tag))
                    .background(if (sel) DoctorPalette.jade else DoctorPalette.inkWashStrong)
                    .clickable { onSelect(opt) }.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = if (sel) Color.White else DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun SettingToggle(title: String, subtitle: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Draws a switch row: the title and subtitle stack on the left, and the switch sits at the
    // right edge.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the switch leaves free, which pushes the
        // switch to the end and lets long subtitles wrap.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, color = DoctorPalette.ink, fontWeight = FontWeight.Medium)
            Text(subtitle, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        // The row only reflects the checked value passed in and forwards changes. The switch moves
        // once the caller stores the new value and recomposes with it.
        DoctorToggle(checked = checked, onCheckedChange = onCheckedChange)
    }
}
