/*
 * Renders a phone-only simulation of a glasses heads-up display for one encounter, drawn on a
 * black screen. GlassesHudScreen reads the encounter and session from the view model's state flow,
 * keeps a local simulated link state and a pane index, and passes the encounter to one of four
 * private cards. Early exits come in a fixed order: a missing encounter, then an apprentice role,
 * then a detached link replace the cards with a message or a takeover screen. The link state also
 * decides whether the confirm and capture cards accept taps: only ATTACHED enables them, and
 * DEGRADED leaves them read-only.
 */
package com.vellatra.doctor.ui.feature.glasseshud

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.metaLine

@Composable
fun GlassesHudScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
) {
    // Collecting the state flow makes the screen recompose on every new state, so the encounter
    // lookup and the role check below always run against the latest snapshot.
    val s by model.state.collectAsState()
    // If several encounters share the id, the first one wins. If none matches, the result is null
    // and the body stops after the header.
    val encounter = s.encounters.firstOrNull { it.id == encounterId }
    // The link state is local UI state, not model state. It starts at ATTACHED each time the
    // screen enters composition and is changed only by the three buttons in the header.
    var link by remember { mutableStateOf(GlassesSessionState.ATTACHED) }

    // The header column is composed before any early return, so the exit button and the link
    // controls stay usable even when the body shows only a message.
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "医案眼镜 HUD · G0–G2 模拟",
                        color = DoctorPalette.gold,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        "眼镜硬件与语音识别未接入 · 仅手机模拟 · 不签署不开方",
                        color = Color.Gray,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    "退出",
                    color = Color.White,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, Color.DarkGray, RoundedCornerShape(8.dp))
                        .clickable { onBack() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "会话",
                    color = Color.Gray,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.width(6.dp))
                // The chip's text and background come from the current link state, so tapping a
                // link button recolors it on the next recomposition.
                Text(
                    link.label,
                    color = Color.Black,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(link.color)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
                Spacer(Modifier.width(8.dp))
                // Each pair maps a button label to the link state it sets. Tapping the restore
                // button while already ATTACHED writes the same value and changes nothing.
                listOf(
                    "降级" to GlassesSessionState.DEGRADED,
                    "断开" to GlassesSessionState.DETACHED,
                    "恢复" to GlassesSessionState.ATTACHED,
                ).forEach { (label, next) ->
                    Text(
                        label,
                        color = Color.White,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Color.DarkGray, RoundedCornerShape(8.dp))
                            .clickable { link = next }
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                }
            }
        }

        // Checks run in this order, so a missing encounter takes priority over the role message,
        // and an apprentice sees the role message even when the link is detached.
        if (encounter == null) {
            Text("就诊记录不存在。", Modifier.padding(20.dp), color = Color.Gray)
            // return@Column leaves only the lambda of the outer Column, so the header stays on
            // screen and nothing below it is composed.
            return@Column
        }
        // A null session gives a null role, which does not equal APPRENTICE, so the cards are
        // still shown in that case.
        if (s.session?.role == DoctorRole.APPRENTICE) {
            Text(
                "诊中会话仅本次接诊医师可用；学徒请在诊前完成采集。",
                Modifier.padding(20.dp),
                color = Color.Gray,
            )
            return@Column
        }
        // DETACHED replaces every card with the takeover screen. Because the cards leave
        // composition, any marks or shots remembered inside them are dropped.
        if (link == GlassesSessionState.DETACHED) {
            HudSafeTakeover(onBack)
            return@Column
        }

        // The profile may be null. The hint card then gets an empty gap list through the elvis
        // operator below.
        val opsProfile = s.opsProfiles.let { profiles ->
            com.vellatra.doctor.data.OpsProjection.profileForEncounter(profiles, encounterId)
        }
        // pane selects the card: 0 patient, 1 hints, 2 confirm, and any other value falls to the
        // capture card. The tab row below writes only 0 to 3.
        var pane by remember { mutableIntStateOf(0) }

        // In DEGRADED the cards stay composed, but this banner appears and their online flag is
        // false.
        if (link == GlassesSessionState.DEGRADED) {
            Text(
                "低延迟通道降级 · 只读缓存；取景重采与语音确认暂不可用",
                color = DoctorPalette.gold,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.DarkGray)
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }

        // weight(1f) gives the card all the height the header and tab row leave over, which keeps
        // the tab row pinned to the bottom.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (pane) {
                0 -> HudPatientCard(encounter)
                // Only the name of each gap domain is passed on, so the hint card deals with plain
                // strings.
                1 -> HudHintCard(encounter, opsProfile?.gapDomains?.map { it.name } ?: emptyList())
                // online is true only for ATTACHED. The confirm and capture cards use it to turn
                // their click handlers off and grey out their buttons.
                2 -> HudConfirmCard(encounter, link == GlassesSessionState.ATTACHED)
                else -> HudCaptureCard(encounter, link == GlassesSessionState.ATTACHED)
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab's position in this list is the pane value it sets. Keep the order in step
            // with the when branches above, or a tab will open the wrong card.
            listOf("患者", "提示", "确认", "取景").forEachIndexed { i, label ->
                val selected = pane == i
                Text(
                    label,
                    color = if (selected) Color.Black else Color.White,
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (selected) DoctorPalette.gold else Color.DarkGray)
                        .clickable { pane = i }
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun HudSafeTakeover(onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "眼镜已断开",
            color = DoctorPalette.risk,
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "已停止取景与提示；患者数据不在眼镜端留存。",
            color = Color.Gray,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            "回手机端继续",
            color = Color.Black,
            style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(DoctorPalette.gold)
                .clickable { onBack() }
                .padding(horizontal = 24.dp, vertical = 12.dp),
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "安全接管：签署、开方与事实确认写回只在手机端完成。",
            color = Color.Gray,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun HudPatientCard(encounter: Encounter) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            encounter.patient.name,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = androidx.compose.material3.MaterialTheme.typography.displaySmall,
        )
        // A blank slot is replaced by a fallback label, so the line always has text after the
        // separator.
        Text(
            "${encounter.patient.metaLine} · ${encounter.slot.ifBlank { "在诊" }}",
            color = Color.Gray,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(20.dp))
        Text("主诉", color = DoctorPalette.gold, style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
        // A blank chief complaint shows a placeholder instead of an empty line.
        Text(
            encounter.chiefComplaint.ifBlank { "待确认" },
            color = Color.White,
            style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
        )
        // Only the first risk is shown here, and when there are no risks the whole red-flag block,
        // spacer included, is left out. The full list appears on the hint card.
        encounter.risks.firstOrNull()?.let { risk ->
            Spacer(Modifier.height(20.dp))
            Text("红旗", color = DoctorPalette.gold, style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
            Text(
                risk.text,
                color = DoctorPalette.risk,
                fontWeight = FontWeight.SemiBold,
                style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
            )
        }
    }
}

@Composable
private fun HudHintCard(encounter: Encounter, opsGaps: List<String>) {
    // The local class lives only inside this function. level drives both the label text and the
    // border style below.
    data class HudHint(val level: String, val text: String, val color: Color)
    // The list is built in a fixed order: every risk as S1 first, then missing evidence, then ops
    // gaps, both as S3. For example, 3 risks, 2 missing items and 1 gap give 6 hints, and take(4)
    // below shows the 3 risks and the first missing item.
    val hints = buildList {
        encounter.risks.forEach { add(HudHint("S1", it.text, DoctorPalette.risk)) }
        encounter.missing.forEach { add(HudHint("S3", "证据缺口 · $it", Color.Gray)) }
        opsGaps.forEach { add(HudHint("S3", "四域待补 · $it", Color.Gray)) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("低干扰提示", color = DoctorPalette.gold, style = androidx.compose.material3.MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(12.dp))
        // The empty message shows only when risks, missing items and ops gaps are all empty.
        if (hints.isEmpty()) {
            Text(
                "未记录提示",
                color = Color.Gray,
                style = androidx.compose.material3.MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "未记录风险与缺口，不代表无风险；以手机端医案为准。",
                color = Color.Gray,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        } else {
            hints.take(4).forEach { hint ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(if (hint.level == "S1") 2.dp else 1.dp, if (hint.level == "S1") DoctorPalette.risk else Color.DarkGray, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(hint.level, color = hint.color, fontWeight = FontWeight.Bold, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.width(12.dp))
                    Text(hint.text, Modifier.weight(1f), color = Color.White, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "提示只读 · 语音未接入 · 处理回手机端",
                color = Color.Gray,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun HudConfirmCard(encounter: Encounter, online: Boolean) {
    // Marks are keyed by the issue's position in keyIssues, not by its text.
    // remember(encounter.id) clears them when the encounter changes, and they are also lost
    // whenever this card leaves composition, such as when the user switches panes or the link goes
    // DETACHED.
    var marks by remember(encounter.id) { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // voice holds the last simulated command. null means no command yet and is shown as a waiting
    // placeholder.
    var voice by remember(encounter.id) { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "事实确认（G2 模拟 · 不落账）",
            color = DoctorPalette.gold,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "识别（模拟）：${voice ?: "等待指令"}",
            color = if (voice == null) Color.Gray else DoctorPalette.gold,
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(12.dp))
        if (encounter.keyIssues.isEmpty()) {
            Text("暂无待确认事实", color = Color.Gray, style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
        } else {
            // Only the first four issues get a row. Their indexes 0 to 3 are the keys stored in
            // marks.
            encounter.keyIssues.take(4).forEachIndexed { index, fact ->
                val mark = marks[index]
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .border(1.dp, when (mark) {
                            "确认" -> DoctorPalette.jade
                            "存疑" -> DoctorPalette.gold
                            else -> Color.DarkGray
                        }, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                ) {
                    Text(fact, color = Color.White, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        listOf("确认", "存疑", "补充").forEach { option ->
                            val selected = mark == option
                            Text(
                                option,
                                color = if (selected) Color.Black else Color.White,
                                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (!online) Color.DarkGray else if (selected) {
                                            when (option) { "确认" -> DoctorPalette.jade; "存疑" -> DoctorPalette.gold; else -> Color.Gray }
                                        } else Color.DarkGray,
                                    )
                                    .clickable(enabled = online) {
                                        // Adding a pair with an existing key replaces it, so each
                                        // issue holds at most one mark, and picking a new option
                                        // overwrites the old one.
                                        marks = marks + (index to option)
                                        voice = option
                                    }
                                    .padding(horizontal = 14.dp, vertical = 7.dp),
                            )
                        }
                        // Undo is shown only for a marked issue. It is still shown while offline,
                        // but it cannot be clicked.
                        if (mark != null) {
                            Text(
                                "撤销",
                                color = Color.White,
                                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .border(1.dp, Color.DarkGray, RoundedCornerShape(6.dp))
                                    .clickable(enabled = online) {
                                        // Removing the index returns the row to its unmarked
                                        // state, and voice records the undo as the last command.
                                        marks = marks - index
                                        voice = "撤销"
                                    }
                                    .padding(horizontal = 10.dp, vertical = 7.dp),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "G2 三指令闭环模拟；正式确认写回在手机 live 事实确认链路完成，眼镜不落账。",
                color = Color.Gray,
                style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
            )
        }
    }
}

@Composable
private fun HudCaptureCard(encounter: Encounter, online: Boolean) {
    // Only exam items whose kind contains either of the two characters are kept. An item matching
    // both is kept once.
    val faceTongue = encounter.fourExam.filter { it.kind.contains("面") || it.kind.contains("舌") }
    // The index into this list is the quality state: 0 is pending, 1 and 2 are the two warning
    // states, and 3 passes.
    val labels = listOf("待采集", "模糊", "偏暗", "合格")
    // Maps the stored quality tone to an index into labels.
    val initialIndex = { tone: String ->
        when (tone) {
            "ok" -> 3
            "warn" -> 2
            else -> 0
        }
    }
    // The map is keyed by kind. If two items share a kind, associate keeps the last one's tone and
    // both rows read and write the same entry. remember(encounter.id) means later changes to
    // qualityTone for the same encounter do not reset it.
    var shots by remember(encounter.id) {
        mutableStateOf(faceTongue.associate { it.kind to initialIndex(it.qualityTone) })
    }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "取景 · 四诊采集（G1 模拟）",
            color = DoctorPalette.gold,
            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(12.dp))
        if (faceTongue.isEmpty()) {
            Text("本次无面/舌采集项", color = Color.Gray, style = androidx.compose.material3.MaterialTheme.typography.headlineSmall)
        } else {
            faceTongue.forEach { slot ->
                val idx = shots[slot.kind] ?: 0
                val label = labels[idx]
                // The color comes from the label, so it follows any index change: jade for pass,
                // gold for the two warnings, grey for pending.
                val color = when (label) {
                    "合格" -> DoctorPalette.jade
                    "模糊", "偏暗" -> DoctorPalette.gold
                    else -> Color.Gray
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(2.dp, color, RoundedCornerShape(12.dp))
                        .padding(18.dp),
                ) {
                    Text(slot.kind, color = Color.White, fontWeight = FontWeight.SemiBold, style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(96.dp)
                            .padding(vertical = 8.dp)
                            .border(1.dp, color, RoundedCornerShape(10.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            if (label == "合格") "对准 · 可采集" else "取景框 · 请调整",
                            color = color,
                            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
                        )
                    }
                    Text("质量：$label", color = color, style = androidx.compose.material3.MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Text(
                            "模拟头动对准",
                            color = if (online) Color.White else Color.Gray,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color.DarkGray)
                                .clickable(enabled = online) {
                                    // Each tap moves the index one step around the four labels.
                                    // For example, a "warn" item starts at 2, one tap takes it to
                                    // 3 (pass), and the next tap, (3+1)%4, wraps it to 0.
                                    shots = shots + (slot.kind to (idx + 1) % labels.size)
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                        Text(
                            "重采",
                            color = if (online) Color.White else Color.Gray,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color.DarkGray)
                                .clickable(enabled = online) { shots = shots + (slot.kind to 0) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                    // The footer text switches on online alone. In DEGRADED both buttons are
                    // disabled, and their text is grey.
                    Text(
                        if (online) "质量门控模拟 · 不入库" else "通道降级：只读缓存，不可重采",
                        color = Color.Gray,
                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
