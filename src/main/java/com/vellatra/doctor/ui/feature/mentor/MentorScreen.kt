/*
 * Renders a scrolling dashboard for the mentor agent from a single snapshot of the view model's
 * state, with a fixed row of action buttons pinned below it. Knowledge, record and encounter lists
 * from that snapshot feed the counters, the encounter preview and the grant list, and are re-read
 * on every emission. The only call back into the view model is the grant toggle. Navigation goes
 * out through the callbacks. Chat turns, the chat draft and the notice banner live in remembered
 * composition state, and no code here sends them anywhere.
 */
package com.vellatra.doctor.ui.feature.mentor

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorField
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.HeroBand
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.EncounterStatus

/**
 * Mentor agent screen. The chat turns, the chat draft and the notice are kept
 * as in-memory state only; the model is not connected.
 */
@Composable
fun MentorScreen(
    vm: DoctorViewModel,
    onBack: () -> Unit,
    onOpenTeaching: () -> Unit,
    onOpenPatient: (String) -> Unit,
    onOpenPost: (String) -> Unit,
) {
    // collectAsState triggers a recomposition whenever the view model emits, so every count and
    // list below is recomputed from the latest state.
    val state by vm.state.collectAsState()
    val session = state.session
    // True only when a session exists and its role reports canActAsMaster. A null session or role
    // yields false, which shows the neutral read-only pill in the top bar.
    val isGrantor = session?.role?.canActAsMaster == true

    // Picks the first encounter still WAITING and otherwise falls back to the first encounter of
    // any status. For example, statuses [COMPLETED, WAITING, WAITING] select index 1, while
    // [COMPLETED, IN_CONSULT] select index 0. An empty list gives null.
    val activePatient = state.encounters.firstOrNull { it.status == EncounterStatus.WAITING }
        ?: state.encounters.firstOrNull()
    // When this is null because there are no encounters, the two patient buttons at the bottom do
    // nothing when tapped.
    val activeRecordId = activePatient?.id

    // Plain remember keeps these values across recompositions but not once the screen leaves
    // composition. A configuration change or navigating away therefore resets the draft, the
    // notice and the chat history.
    var chatDraft by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf<String?>(null) }
    // Each turn is a (role label, text) pair. The role string alone decides bubble side and colour
    // further down.
    val chatTurns = remember { mutableStateListOf<Pair<String, String>>() }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            "大师智能体与传承",
            "学术思想 · 临床经验 · 传承授权",
            onBack = onBack,
            trailing = {
                StatusPill(if (isGrantor) "大师模式" else "学徒只读", if (isGrantor) PillTone.Gold else PillTone.Neutral)
            },
        )
        // Scrollable body.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Hero summary.
            HeroBand {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to a one-character placeholder name when the session is missing
                    // or its name is blank, so the avatar always has text.
                    Avatar(name = session?.name?.ifBlank { "医" } ?: "医", size = 48)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("福顺堂 · 国医传承", style = MaterialTheme.typography.titleLarge, color = Color.White)
                        Text(
                            "学习我的思路 · 理解我的风格 · 守住学术传承",
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.onDarkStrong,
                        )
                    }
                    StatusPill("模型未接入", PillTone.Neutral)
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    "传承不藏私，让中医智慧真正活在当下、走向未来。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.goldSoft,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // These three tiles count whole lists, so they always match the section
                    // counters further down, which use the same expressions.
                    StatTile((state.knowledge.size).toString(), "知识条目", Modifier.weight(1f), dark = true)
                    StatTile((state.records.size).toString(), "医案学习", Modifier.weight(1f), dark = true)
                    StatTile(state.knowledge.count { it.granted }.toString(), "已授权", Modifier.weight(1f), dark = true)
                }
            }

            // 与智能体对话
            SectionCard(
                title = "与智能体对话",
                lead = {
                    Text(
                        "用我的风格提问；当前为本地对话页，模型未接入前不生成任何建议。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                // This placeholder shows only until the first turn is added. After that the list
                // of bubbles replaces it.
                if (chatTurns.isEmpty()) {
                    Text(
                        "智能体模型未接入；发送的内容只在本地保留为对话草稿，不会生成任何建议。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                    Spacer(Modifier.height(6.dp))
                }
                // Turns render in insertion order. A role equal to "AI" sits on the start side
                // with the jade background, and any other role sits on the end side with the gold
                // background.
                for ((role, text) in chatTurns) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        horizontalArrangement = if (role == "AI") Arrangement.Start else Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Limiting the bubble to 88% of the row width leaves a gap on the opposite
                        // side, which makes the start or end alignment visible.
                        Column(
                            Modifier.fillMaxWidth(0.88f).clip(RoundedCornerShape(12.dp))
                                .background(if (role == "AI") DoctorPalette.jadeSoft else DoctorPalette.goldSoft)
                                .padding(8.dp),
                        ) {
                            Text(
                                role,
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.jade,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                DoctorField(
                    label = "输入指令或问题",
                    value = chatDraft,
                    onValueChange = { chatDraft = it },
                    placeholder = "例如：整理本次医案 / 查酸枣仁汤出处",
                )
                Spacer(Modifier.height(6.dp))
                GhostButton("发送") {
                    // Blank or whitespace-only drafts are ignored and kept in the field. Otherwise
                    // the trimmed text is appended under the fixed local role label and the field
                    // is cleared. For example, "  查方  " is stored as "查方".
                    if (chatDraft.isNotBlank()) {
                        chatTurns.add("我" to chatDraft.trim())
                        chatDraft = ""
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "对话内容仅在本地保存；模型未接入，不生成证型、方药或医案建议。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            // 我的知识库
            SectionCard(
                title = "我的知识库",
                lead = {
                    Text(
                        "结构化管理学习材料与个人理解，形成私人化的中医数据沉淀。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Each counter is computed independently. Grant state is shown for restricted
                    // items below, so a restricted item may also be granted and count in both
                    // tiles.
                    listOf(
                        "知识条目" to state.knowledge.size.toString(),
                        "已授权" to state.knowledge.count { it.granted }.toString(),
                        "受限条目" to state.knowledge.count { it.restricted }.toString(),
                    ).forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.jadeSoft).padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(value, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.jade)
                            Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
                }
            }

            // 临床医案库
            SectionCard(
                title = "临床医案库",
                lead = {
                    Text(
                        "案录结构化存储（基本信息 / 四诊 / 辨证 / 治法 / 方药 / 复诊），供复盘与智能评估。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                // Shows at most the first four encounters in list order, and fewer if the list is
                // shorter. Tapping a row opens that encounter by its id.
                state.encounters.take(4).forEach { encounter ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onOpenPatient(encounter.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Avatar(name = encounter.patient.name, size = 32)
                        Spacer(Modifier.size(8.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                                style = MaterialTheme.typography.bodySmall,
                                color = DoctorPalette.ink,
                            )
                            Text(
                                encounter.chiefComplaint,
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                                maxLines = 1,
                            )
                        }
                        // WAITING and IN_CONSULT get their own labels, and every other status gets
                        // the ended label. Only COMPLETED uses the jade tone, and all other
                        // statuses use gold.
                        StatusPill(
                            if (encounter.status == EncounterStatus.WAITING) "待接诊"
                            else if (encounter.status == EncounterStatus.IN_CONSULT) "接诊中" else "已结束",
                            if (encounter.status == EncounterStatus.COMPLETED) PillTone.Jade else PillTone.Gold,
                        )
                    }
                }
            }

            // 常用方名
            SectionCard(
                title = "常用方名",
                lead = {
                    Text(
                        "方剂权要（铭价为字典化学隐喻，非真实金额，不属于患者智能体经济优化）。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                Text(
                    "行药入口为口语化自然文本：方名+药材+剂量+用法。本期仅提供结构化编辑框与学术词典，不做行药规则校验。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
            }

            // 学术传承与授权
            SectionCard(
                title = "学术传承与授权",
                lead = {
                    Text(
                        "控制个性化经验的传播范围，确保教学与科研传承有序开展。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                // Counts granted items across the whole knowledge list, not just the restricted
                // ones listed below.
                val granted = state.knowledge.count { it.granted }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    listOf("已授权条目" to granted.toString(), "受限条目" to state.knowledge.count { it.restricted }.toString()).forEach { (label, value) ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(DoctorPalette.jadeSoft).padding(vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(value, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.jade)
                            Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Only restricted items are listed for grant management. Unrestricted items never
                // appear here, whatever their grant state.
                val restricted = state.knowledge.filter { it.restricted }
                if (restricted.isEmpty()) {
                    Text(
                        "暂无待授权私人经验；授权后在此管理。",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
                restricted.forEach { item ->
                    // Grant toggling is addressed by the item's position in the full knowledge list.
                    val idx = state.knowledge.indexOf(item)
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
                            Text(item.scope, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
                        }
                        // The pill and the action label both read item.granted. After the view
                        // model emits the toggled list, they flip together on the next
                        // recomposition.
                        StatusPill(
                            if (item.granted) "已授权" else "未授权",
                            if (item.granted) PillTone.Jade else PillTone.Gold,
                        )
                        Spacer(Modifier.size(6.dp))
                        // Tapping calls toggleKnowledgeGrant with the full-list index. Nothing
                        // changes locally, and the new label appears only once the view model
                        // emits updated state.
                        Text(
                            if (item.granted) "撤销" else "授权",
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .background(DoctorPalette.jadeSoft)
                                .clickable { vm.toggleKnowledgeGrant(idx) }
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = DoctorPalette.jade,
                        )
                    }
                }
                // This footnote is rendered whether or not any restricted items exist.
                Text(
                    "授权仅影响教学/研究副本；撤销后不再生成新副本，既有副本按约定失效。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            // 经验学习与智能体进化
            SectionCard(
                title = "经验学习与智能体进化",
                lead = {
                    Text(
                        "描述解耦进化架构与缓存进化周期，说明当前产品范围，不做隐瞒。",
                        style = MaterialTheme.typography.bodySmall,
                        color = DoctorPalette.inkFaint,
                    )
                },
            ) {
                // Static text only: this card and the next two read no state and have no actions.
                Text(
                    "本期模型未接入（新手舒适版），仅展示知识库、案录编辑与学习记录回流骨架；推理仍为规则 MockEngine。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
            }

            // 数据分析与学术成果
            SectionCard(title = "数据分析与学术成果") {
                Text(
                    "本期未接入真实模型统计；学习记录与经验沉淀已统一在「我的学习与精进」。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
            }

            // 隐私保护与数据安全
            SectionCard(title = "隐私保护与数据安全") {
                Text(
                    "发给中医智能体的指导建议不写身份证、病历号等识别信息；高风险复核与问答记录仅本机保存，不作为云端病历明文外发。",
                    style = MaterialTheme.typography.bodySmall,
                    color = DoctorPalette.ink,
                )
            }

            // The banner stays hidden while notice is null. Once the save button sets it, it stays
            // until the composition is discarded. It sits at the end of the scrolling body, so the
            // user may have to scroll down to see it.
            notice?.let { InfoBanner(it, PillTone.Gold) }

            // 合规提示
            Text(
                "不得宣称诊疗效能或替代医师。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }
        // Bottom actions.
        Column(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    GhostButton("患者详情") {
                        // Opens the encounter chosen for activeRecordId, which is not necessarily
                        // one of the four rows listed above.
                        if (activeRecordId != null) onOpenPatient(activeRecordId)
                    }
                }
                Box(Modifier.weight(1f)) {
                    GhostButton("生成医案草稿") {
                        // Uses the same selected encounter id as the patient button, so both
                        // buttons always target one record.
                        if (activeRecordId != null) onOpenPost(activeRecordId)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    GhostButton("保存到知识库") {
                        // This only sets the banner text. No view model call is made, so nothing
                        // is stored, and repeated taps leave the same message.
                        notice = "知识入库复核流未接入；内容未写入知识库。"
                    }
                }
                // The weight split of 1 to 1.3 gives the primary button about 57% of the row's
                // width after spacing (1.3 / 2.3), and the ghost button gets the rest.
                Box(Modifier.weight(1.3f)) {
                    // Navigates to teaching mode regardless of role or selected encounter. No
                    // state from this screen is passed along.
                    PrimaryButton("进入教学模式") { onOpenTeaching() }
                }
            }
        }
    }
}
