/*
 * Renders a three-tab screen over the doctor view model's state, covering private experience,
 * teaching and research copies. SpacesScreen collects vm.state and derives a master-permission
 * flag and an active encounter from it. It keeps the selected tab and the last action message as
 * remembered local state. Knowledge items, split by their restricted flag, feed the overview tiles
 * and the first two tabs, while privacyViews feed the third. Actions call vm.toggleKnowledgeGrant
 * or vm.createPrivacyView and store the returned string in msg, which a banner below the tabs
 * shows with a tone chosen from its text.
 */
package com.vellatra.doctor.ui.feature.spaces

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.data.EncounterStatus

@Composable
fun SpacesScreen(vm: DoctorViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen on every state emission, so every value derived below
    // is recomputed from the latest snapshot.
    val s by vm.state.collectAsState()
    // A null session or role gives false, so with no session every share or revoke action on the
    // first tab is disabled.
    val canMaster = s.session?.role?.canActAsMaster == true
    // Values 0, 1 and 2 match the order of the options passed to SegmentedPills. Plain remember
    // keeps the tab only while the screen stays in composition.
    var tab by remember { mutableIntStateOf(0) }
    // Holds the last action result, and null means no banner. Switching tabs does not clear it, so
    // a message from one tab stays visible on the others.
    var msg by remember { mutableStateOf<String?>(null) }
    // Prefers the first WAITING encounter and otherwise falls back to the first encounter of any
    // status. For example, statuses [DONE, WAITING] pick the second one. It is null only when
    // encounters is empty.
    val activeEnc = s.encounters.firstOrNull { it.status == EncounterStatus.WAITING } ?: s.encounters.firstOrNull()

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("学术知识空间", "私人经验 · 师承教学 · 学术科研", onBack, trailing = {})

        // weight(1f) gives this column the height left under the top bar, which bounds the
        // vertical scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            InfoBanner(
                text = "三个空间互相隔离：私人经验默认不外发；师承教学须脱敏并人工复核；学术科研须单独授权与审批。",
                tone = PillTone.Info,
            )

            SegmentedPills(
                options = listOf("私人经验", "师承教学", "学术科研"),
                selected = tab,
                onSelect = { tab = it },
            )

            SectionCard(title = "空间概览", trailing = {}) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The first two tiles split knowledge by the restricted flag, so they always
                    // add up to knowledge.size. For example, five items with two restricted show 2
                    // and 3.
                    StatTile(s.knowledge.count { it.restricted }.toString(), "私人经验", Modifier.weight(1f), PillTone.Gold)
                    StatTile(s.knowledge.count { !it.restricted }.toString(), "师承教学", Modifier.weight(1f), PillTone.Jade)
                    StatTile(s.privacyViews.size.toString(), "科研副本", Modifier.weight(1f), PillTone.Info)
                }
            }

            // tab holds a single value, so exactly one of the three tab blocks is composed at a
            // time.
            if (tab == 0) {
                SectionCard(title = "私人经验", trailing = {}) {
                    val restricted = s.knowledge.filter { it.restricted }
                    // Only this tab shows an empty-state line, and the permission banner below
                    // still appears under it for non-masters.
                    if (restricted.isEmpty()) {
                        Text("暂无私人经验。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    }
                    restricted.forEach { item ->
                        val idx = s.knowledge.indexOf(item)
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.title, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = DoctorPalette.ink)
                                Text(item.scope, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            }
                            // The granted flag drives both this pill and the label of the action
                            // text beside it, which flips between revoke and share.
                            StatusPill(if (item.granted) "已共享" else "仅本人", if (item.granted) PillTone.Jade else PillTone.Gold)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                if (item.granted) "收回" else "共享",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (canMaster) DoctorPalette.jadeSoft else DoctorPalette.inkWash)
                                    .clickable(enabled = canMaster) { msg = vm.toggleKnowledgeGrant(idx) }
                                    .padding(horizontal = 8.dp, vertical = 4.dp),
                                color = if (canMaster) DoctorPalette.jade else DoctorPalette.inkFaint,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    // Shown whenever the user cannot act as master, regardless of how many private
                    // items exist.
                    if (!canMaster) InfoBanner("学徒无权授权私人经验，仅可查看已发布内容。", PillTone.Gold)
                }
            }

            if (tab == 1) {
                SectionCard(title = "师承教学空间", trailing = {}) {
                    // Lists only unrestricted items and has no empty-state text, so an empty list
                    // leaves just the footnote below.
                    s.knowledge.filter { !it.restricted }.forEach { item ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.inkWash)
                                .padding(10.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(item.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium, color = DoctorPalette.ink)
                                StatusPill(item.kind.label, PillTone.Jade)
                            }
                            Text(item.scope, color = DoctorPalette.gold, style = MaterialTheme.typography.labelSmall)
                            Text(item.note, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Text(
                        "教学副本须去除姓名、手机、住址、就诊号，并经人工复核后再发布；再识别风险未评估前不得分享。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            if (tab == 2) {
                // The trailing count repeats privacyViews.size, the same figure shown in the third
                // overview tile.
                SectionCard(title = "脱敏科研副本", trailing = { StatusPill("${s.privacyViews.size} 条", PillTone.Neutral) }) {
                    s.privacyViews.forEach { v ->
                        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("${v.patientName} · ${v.purpose}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                                // Each view's own active flag picks between the in-effect and
                                // expired pills; no expiry date is compared here.
                                StatusPill(if (v.active) "生效中" else "已失效", if (v.active) PillTone.Jade else PillTone.Neutral)
                            }
                            Text("有效期至 ${v.expiresAt}", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                            Text(v.scope, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    GhostButton(
                        text = "为当前患者生成科研脱敏副本",
                        onClick = {
                            if (activeEnc == null) msg = "暂无患者"
                            else msg = vm.createPrivacyView(activeEnc.id, ConsentPurpose.RESEARCH)
                        },
                    )
                    Text(
                        "科研使用须患者单独授权并完成立项/伦理审批；未授权即拒绝生成。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }

            msg?.let {
                // The tone comes from substrings of the message. Text containing 未获 or 无权 gets
                // Risk, and every other message, including the local 暂无患者, gets Jade.
                InfoBanner(it, if (it.contains("未获") || it.contains("无权")) PillTone.Risk else PillTone.Jade)
            }

            // This static rules card sits outside the tab conditions, so it is rendered under
            // every tab.
            SectionCard(title = "空间隔离规则") {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    listOf(
                        "私人经验 ≠ 教学经验 ≠ 科研数据，三层互不混用",
                        "教学副本须脱敏 + 人工复核后到空间门禁",
                        "科研副本须患者授权 + 伦理审批，按 scope 切片",
                        "SD 卡只含加密/脱敏包，拔掉即停止同步，不留病原明文",
                        "患者带走/丢失：仅远期证据有价值，手机不落病原数据",
                        "自动化 / ModelX 推理长期禁用",
                    ).forEach {
                        Text("· $it", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
