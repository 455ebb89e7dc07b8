package com.vellatra.doctor.ui.feature.transcript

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose
import com.vellatra.doctor.data.RecordDraft

@Composable
fun TranscriptScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenInsight: () -> Unit
) {
    val state by vm.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // 读取已持久化的"按住说话"会话项；revision 变化时重新加载
    val revision = remember { mutableIntStateOf(0) }
    // The snapshot is loaded only when revision or encounterId changes. Saving a session does not
    // refresh it, so every change to the session must also bump revision.
    val snapshot = remember(revision.intValue, encounterId) { vm.loadLiveSession(encounterId) }
    val feedback = remember { mutableStateOf<String?>(null) }
    // The remember calls above run before this early return, so they are made on every
    // composition, whether or not the encounter is found.
    if (encounter == null) {
        Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "实时转写与识别", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    // The capture task is picked by its code. When no capture or no matching task exists, the task
    // row shows that no recording task was generated.
    val task = state.captures[encounterId]?.tasks?.firstOrNull { it.code == "A04" }
    // Audio counts as consented when any consent for this encounter has purpose AUDIO and is
    // granted.
    val audioConsented = state.consentsFor(encounterId)
        .any { it.purpose == ConsentPurpose.AUDIO && it.granted }
    val utterances = snapshot?.utterances.orEmpty()

    Column(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "实时转写与识别",
            subtitle = "${encounter.patient.name} · 未确认不入医案",
            onBack = onBack,
            trailing = { StatusPill("ASR 未接入", PillTone.Neutral) }
        )
        // weight(1f) gives the scrolling column only the height left over, which keeps the bottom
        // button row on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2
                        )
                    }
                }
            }

            // ASR 未接入：不显示对话/说话人/评分。
            InfoBanner(
                "语音识别（ASR）未接入。诊中「按住说话」产生的是医师手动输入的记录，不是语音转写结果。",
                PillTone.Info
            )

            // 转写概览：会话段数、关键问题数，四诊可用数按 qualityTone 非 missing 统计
            SectionCard(title = "转写概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    StatTile(utterances.size.toString(), "对话段数", Modifier.weight(1f))
                    StatTile(
                        encounter.keyIssues.size.toString(), "关键问题", Modifier.weight(1f),
                        tone = if (encounter.keyIssues.isEmpty()) PillTone.Neutral else PillTone.Gold
                    )
                    // An empty list shows "未记录" rather than "0/0". Otherwise it shows usable over
                    // total, where usable means qualityTone is not "missing". For example, 4
                    // entries with 1 missing gives "3/4".
                    val fourUsable = if (encounter.fourExam.isEmpty()) "未记录"
                    else "${encounter.fourExam.count { it.qualityTone != "missing" }}/${encounter.fourExam.size}"
                    StatTile(
                        fourUsable, "四诊可用", Modifier.weight(1f),
                        tone = if (encounter.fourExam.isEmpty()) PillTone.Neutral else PillTone.Info
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(
                        "录音授权",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        if (audioConsented) "已授权" else "未授权 · 不得录音",
                        color = if (audioConsented) DoctorPalette.jade else DoctorPalette.risk,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Text(
                        "采集任务",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        task?.let { "${it.title} · ${it.status.label}" } ?: "未生成录音任务",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // 对话记录：会话项逐条采纳写入草稿 / 丢弃；无会话项时提示无对话记录
            SectionCard(
                title = "对话记录",
                trailing = { StatusPill("${utterances.size} 段", if (utterances.isEmpty()) PillTone.Neutral else PillTone.Jade) }
            ) {
                if (utterances.isEmpty()) {
                    Text("本次就诊尚无对话记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "需在静默侍诊中使用「按住说话」逐段记录；系统不生成对话内容。",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    utterances.forEach { utterance ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text(utterance, modifier = Modifier.weight(1f), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                            Spacer(Modifier.size(8.dp))
                            Text(
                                "采纳", color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clickable {
                                    // An existing saved record is copied into a RecordDraft by
                                    // position, so these arguments must follow the RecordDraft
                                    // constructor order. When no record is saved yet, the draft
                                    // starts from the encounter.
                                    val current = state.records.firstOrNull { it.encounterId == encounterId }
                                        ?.let {
                                            RecordDraft(
                                                it.chiefComplaint, it.presentIllness, it.fourExam, it.syndrome,
                                                it.treatment, it.formula, it.advice, it.followUp,
                                                it.syndromeAnalysis, it.formulaAnalysis, it.nursing, it.outcome
                                            )
                                        } ?: RecordDraft.from(encounter)
                                    // The adopted segment goes on a new line after the trimmed
                                    // present illness. For example, "头痛三天 " plus "夜寐差" becomes
                                    // "头痛三天\n夜寐差". When the present illness is blank, the result
                                    // is just the segment.
                                    val appended = buildString {
                                        if (current.presentIllness.isNotBlank()) appendLine(current.presentIllness.trim())
                                        append(utterance)
                                    }
                                    // The draft is saved before the segment leaves the session, so
                                    // an adopted segment is written before it drops out of the
                                    // list.
                                    vm.saveDraft(encounterId, current.copy(presentIllness = appended))
                                    // The segment is removed by its text, not its position. When
                                    // snapshot is null the list is empty and this button is never
                                    // shown.
                                    snapshot?.let { vm.saveLiveSession(it.copy(utterances = it.utterances - utterance)) }
                                    // This bump makes the remembered snapshot reload, so the
                                    // removed segment disappears from the list.
                                    revision.intValue++
                                    feedback.value = "已采纳 1 段写入医案草稿（现病史）；诊后签署前可修改"
                                }
                            )
                            Spacer(Modifier.size(10.dp))
                            Text(
                                "丢弃", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.clickable {
                                    // Discarding only removes the segment from the session. The
                                    // record draft is left untouched.
                                    snapshot?.let { vm.saveLiveSession(it.copy(utterances = it.utterances - utterance)) }
                                    revision.intValue++
                                    feedback.value = "已丢弃 1 段，不写入医案"
                                }
                            )
                        }
                    }
                }
            }

            // 关键问题：仅来源既有字段 encounter.keyIssues 的只读列表，非提取
            SectionCard(
                title = "关键问题",
                trailing = { StatusPill("${encounter.keyIssues.size} 条", PillTone.Neutral) }
            ) {
                if (encounter.keyIssues.isEmpty()) {
                    Text("未记录关键问题。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    encounter.keyIssues.forEach { issue ->
                        Text("· $issue", modifier = Modifier.padding(vertical = 2.dp), color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // AI 提取与证据匹配：此处留空白
            SectionCard(title = "AI 提取与证据匹配") {
            }

            // The feedback is remembered across recompositions and only replaced by the next adopt
            // or discard. It is never cleared.
            feedback.value?.let { InfoBanner(it, PillTone.Jade) }
            Text(
                "ASR 未接入前不显示说话人分离与音频质量评分。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The button row sits outside the scrolling column and stays pinned at the bottom. The two
        // buttons split the width 1 to 1.3.
        Row(
            modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(modifier = Modifier.weight(1f)) { GhostButton("返回", onClick = { onBack() }) }
            Box(modifier = Modifier.weight(1.3f)) { PrimaryButton("下一步：证据关联", onClick = { onOpenInsight() }) }
        }
    }
}
