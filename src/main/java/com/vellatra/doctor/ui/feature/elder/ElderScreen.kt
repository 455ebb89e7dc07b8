/*
 * Draws a large-type home screen for a doctor from DoctorViewModel state. It picks a current
 * encounter, greets the signed-in user, and sends every voice-related tap to onOpenVoice with that
 * encounter's id, while four large tiles call the other navigation callbacks. The screen
 * recomposes on each new state emitted by vm.state. ElderScreen lays out the page and hands tile
 * drawing to BigEntry. No speech is captured here: the microphone disc and the sample phrases only
 * navigate.
 */
package com.vellatra.doctor.ui.feature.elder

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.EncounterStatus

/** 极简：大字 + 语音入口提示 + 四大金刚。语音未接入，有当前患者时点麦克风进入侍诊。 */
@Composable
fun ElderScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenVoice: (String) -> Unit,
    onOpenPatients: () -> Unit,
    onOpenRecords: () -> Unit,
    onOpenFollowUp: () -> Unit,
) {
    // collectAsState subscribes to the state flow and triggers recomposition on each new value,
    // and `by` unwraps it to the plain state object.
    val state by vm.state.collectAsState()
    // The current encounter is chosen by priority: the first IN_CONSULT, else the first WAITING,
    // else the first encounter of any status. It is null only when the list is empty. For example,
    // [WAITING a, IN_CONSULT b] selects b.
    val current = state.encounters.firstOrNull {
        it.status == EncounterStatus.IN_CONSULT
    } ?: state.encounters.firstOrNull {
        it.status == EncounterStatus.WAITING
    } ?: state.encounters.firstOrNull()
    // One lambda serves the microphone disc, the demo mode card, every sample line and the voice
    // tile. With no current encounter, a tap does nothing instead of navigating without an id.
    val openVoice = { if (current != null) onOpenVoice(current.id) }
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "极简模式",
            subtitle = "大字大按钮 · 语音未接入 · 不打断诊疗",
            onBack = onBack,
            trailing = {},
        )
        // weight(1f) gives this column the height left below the top bar, so verticalScroll has a
        // bounded viewport. Placing padding after verticalScroll makes the padding scroll along
        // with the content.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // clip comes before background so the jade fill follows the rounded corners. Padding
            // comes last, so it insets only the content.
            Column(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(DoctorShape.panel))
                    .background(DoctorPalette.jade)
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The name is used only when a session exists and its name is not blank. A name of
                // "  " falls back to the plain greeting.
                Text(
                    state.session?.name?.takeIf { it.isNotBlank() }?.let { "$it 老师，您好" } ?: "您好",
                    color = Color.White,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    "有什么我可以帮您做的？",
                    color = DoctorPalette.onDarkStrong,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(18.dp))
                // Because clip precedes clickable, the press ripple is drawn inside the circle,
                // and a tap runs openVoice once.
                Box(
                    Modifier.size(150.dp).clip(CircleShape)
                        .background(DoctorPalette.onDarkDisc)
                        .clickable(onClick = openVoice),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("麦克风", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text("按住说话", color = DoctorPalette.onDarkStrong, style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Shows the selected encounter's patient name and age, or a prompt to accept a
                // patient when the encounter list is empty.
                Text(
                    if (current == null) "暂无患者，请先在候诊队列接诊"
                    else "当前：${current.patient.name} · ${current.patient.age}岁",
                    color = DoctorPalette.goldSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    "点一下即可进入侍诊；语音识别未接入",
                    color = DoctorPalette.onDarkSoft,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each Triple holds a label, a status line and a demo flag. Only the entry whose
                // flag is true gets a click handler and dark ink. The other two stay inert and
                // faint.
                listOf(Triple("语音", "未接入 · 查看说明", true), Triple("文字", "未接入", false), Triple("按钮", "见下方入口", false))
                    .forEach { (label, status, demo) ->
                        Column(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.card)
                                .then(
                                    if (demo) Modifier.clickable(onClick = openVoice) else Modifier,
                                )
                                .padding(vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                label,
                                style = MaterialTheme.typography.titleMedium,
                                color = if (demo) DoctorPalette.ink else DoctorPalette.inkFaint,
                            )
                            Text(status, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
            }
            Text(
                text = "您可以这样说（示例 · 语音未接入）：",
                style = MaterialTheme.typography.titleMedium,
                color = DoctorPalette.ink,
                modifier = Modifier.padding(start = 4.dp),
            )
            // The first phrase embeds the current patient's name, with a generic word when there
            // is none. The list is rebuilt on every recomposition, so it follows encounter
            // changes.
            val samples = listOf(
                "调出${current?.patient?.name ?: "患者"}的资料",
                "看看他的舌苔",
                "写个医案",
                "开个方子",
                "安排下次复诊",
            )
            // Every sample row routes through openVoice, just like the microphone disc.
            samples.forEach { line ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(DoctorPalette.card)
                        .clickable(onClick = openVoice)
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "“$line”",
                        style = MaterialTheme.typography.bodyLarge,
                        color = DoctorPalette.ink,
                    )
                }
            }
            // Each row holds two tiles. Giving both weight(1f) splits the width evenly after the
            // 12dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BigEntry("看患者", "候诊队列", Modifier.weight(1f), onOpenPatients)
                BigEntry("写医案", "已签/草稿", Modifier.weight(1f), onOpenRecords)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                BigEntry("看随访", "复诊与任务", Modifier.weight(1f), onOpenFollowUp)
                // This tile reuses openVoice, so it is also inert while there is no current
                // encounter.
                BigEntry("语音侍诊", "一句开始", Modifier.weight(1f), openVoice)
            }
            Text(
                "大字大按钮：侍诊 → 医案确认 → 随访管理 → 学术沉淀；语音唤醒与播报未接入。",
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkSoft,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            Text(
                "AI 不签署、不诊断；语音识别与整理结果须经医师确认。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * The caller's modifier starts the chain, so a parent-scope modifier such as the weight from Row
 * applies to the tile itself. Then clip, background, clickable and padding make the whole padded
 * tile tappable with a rounded ripple.
 */
@Composable
private fun BigEntry(title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(DoctorPalette.jadeSoft)
            .clickable(onClick = onClick)
            .padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title uses the jade accent and semibold weight. The centered subtitle stays faint,
        // matching the inactive text style used elsewhere on the screen.
        Text(title, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.jade, fontWeight = FontWeight.SemiBold)
        Text(subtitle, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, textAlign = TextAlign.Center)
    }
}
