package com.vellatra.doctor.ui.feature.interview

import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.Avatar
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.KeyValue
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose

/**
 * 语音问诊工作区。
 *
 * 语音识别与对话模型未接入，页面只展示患者问题、关键问题、四诊可用情况、
 * 录音授权与录音采集任务状态，不生成问诊对话，也不做闻诊判断。
 */
@Composable
fun InterviewScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenDone: () -> Unit,
) {
    val state by vm.state.collectAsState()
    // Takes the first encounter whose id matches. When none matches, a bare top bar and a notice
    // are shown, and the early return skips the capture and consent lookups.
    val encounter = state.encounters.find { it.id == encounterId }
    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "语音问诊", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        return
    }
    val session = state.captures[encounterId]
    // The recording task is the first task in the capture session whose code equals "A04". If
    // there is no session or no such task, this is null and the row below reads "未生成录音任务".
    val audioTask = session?.tasks?.firstOrNull { it.code == "A04" }
    // One granted AUDIO consent is enough, even if other AUDIO records are not granted. This flag
    // only picks the label text and colour; nothing on this screen starts recording.
    val hasAudioConsent = state.consentsFor(encounterId).any {
        it.purpose == ConsentPurpose.AUDIO && it.granted
    }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(
            title = "语音问诊",
            subtitle = encounter.patient.name + " · 录音授权与问题清单",
            onBack = onBack,
            trailing = {
                StatusPill(text = "未接入", tone = PillTone.Neutral)
            },
        )
        // weight(1f) lets this column fill only the space left above the bottom button row, which
        // keeps the buttons visible. Padding comes after verticalScroll, so it scrolls along with
        // the content.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // 患者 mini
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(encounter.patient.name, 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(encounter.patient.name + " · " + encounter.patient.gender + " · " + encounter.patient.age + "岁", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(encounter.chiefComplaint, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, maxLines = 2)
                    }
                }
            }

            InfoBanner("语音识别与对话模型未接入。本页不生成问诊对话，也不做闻诊判断。", PillTone.Info)

            // 概览
            SectionCard(title = "问诊概览") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Counts of zero use the Neutral tone; any other count uses an accent tone.
                    StatTile("${encounter.patientQuestions.size}", "患者问题", Modifier.weight(1f), tone = if (encounter.patientQuestions.isEmpty()) PillTone.Neutral else PillTone.Info)
                    StatTile("${encounter.keyIssues.size}", "关键问题", Modifier.weight(1f), tone = if (encounter.keyIssues.isEmpty()) PillTone.Neutral else PillTone.Gold)
                    // Counts entries whose qualityTone is anything but "missing". For example, 4
                    // entries with one "missing" gives "3/4". An empty list shows "未记录" instead of
                    // "0/0".
                    StatTile(
                        if (encounter.fourExam.isEmpty()) "未记录" else "${encounter.fourExam.count { it.qualityTone != "missing" }}/${encounter.fourExam.size}",
                        "四诊可用",
                        Modifier.weight(1f),
                        tone = if (encounter.fourExam.isEmpty()) PillTone.Neutral else PillTone.Info,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text("录音授权", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
                    Text(
                        if (hasAudioConsent) "已授权" else "未授权 · 不得录音",
                        color = if (hasAudioConsent) DoctorPalette.jade else DoctorPalette.risk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                    Text("采集任务", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(72.dp))
                    Text(
                        audioTask?.let { "${it.title} · ${it.status.label}" } ?: "未生成录音任务",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // 患者问题
            SectionCard(title = "患者想问", trailing = {
                StatusPill(text = "${encounter.patientQuestions.size} 条", tone = if (encounter.patientQuestions.isEmpty()) PillTone.Neutral else PillTone.Info)
            }) {
                if (encounter.patientQuestions.isEmpty()) {
                    Text("患者端本次未提交问题。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(4.dp))
                    Text("可在诊前准备中查看患者资料包；本页不代拟问题。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                } else {
                    encounter.patientQuestions.forEachIndexed { i, q ->
                        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            // The index is 0-based, so the first question is numbered "1.". The
                            // fixed 18dp box keeps the question texts aligned.
                            Text("${i + 1}.", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, modifier = Modifier.size(18.dp))
                            Text(q, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }

            // 关键问题
            SectionCard(title = "关键问题", trailing = {
                StatusPill(text = "${encounter.keyIssues.size} 条", tone = PillTone.Neutral)
            }) {
                if (encounter.keyIssues.isEmpty()) {
                    Text("未记录关键问题。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
                } else {
                    encounter.keyIssues.forEach {
                        Text("· $it", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 2.dp))
                    }
                }
            }

            // 闻诊与关键词提取
            SectionCard(title = "闻诊与关键词提取") {
                KeyValue("语音闻诊", "需录音与转写后方可分析")
                KeyValue("舌象闻诊", "照片与图像分析管线未接入")
                Spacer(Modifier.height(6.dp))
                Text("患者问题摘录 · 对话内语音问答", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }

            // This is a text notice only. This screen has no control that starts or blocks
            // recording.
            Text("录音仅在获得患者分项授权后允许；未授权时不得启动采集。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }

        Row(modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(modifier = Modifier.weight(1f)) { GhostButton("返回", onClick = onBack) }
            // The weights 1 and 1.3 split the row so this button gets about 57% (1.3/2.3) of the
            // width left after the 8dp gap.
            Box(modifier = Modifier.weight(1.3f)) { PrimaryButton("查看采集结果", onClick = onOpenDone) }
        }
    }
}
