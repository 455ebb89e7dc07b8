/*
 * Renders a read-only voice-assistance status page for one encounter, driven entirely by the view
 * model's state flow and exposing only navigation callbacks. It looks up the encounter by id and,
 * when none matches, shows just a top bar and a not-found message. Otherwise it derives audio
 * consent, the status of the capture task coded "A04" and the patient question count, and displays
 * them beside fixed capability notices. Buttons hand control back through onOpenPatient,
 * onOpenPost and onBack; the screen itself changes no state.
 */
package com.vellatra.doctor.ui.feature.voice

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
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose

// 语音侍诊：接入语音识别前的安全占位。不采集、不识别、不做指令执行。
@Composable
fun VoiceScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenPost: () -> Unit,
    onOpenPatient: () -> Unit,
) {
    // collectAsState recomposes the whole screen on every new state, so consent, task status and
    // question count stay current without any manual refresh.
    val state by vm.state.collectAsState()
    // find returns the first encounter with a matching id, so duplicate ids show only the first;
    // no match yields null and takes the fallback branch.
    val e = state.encounters.find { it.id == encounterId }
    if (e == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar("语音侍诊", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
        }
        // The early return lets the rest of the function treat e as non-null.
        return
    }
    // Audio counts as granted if any consent record for this encounter has purpose AUDIO and
    // granted true. For example, records [AUDIO denied, AUDIO granted] give true, while an empty
    // list gives false.
    val audioGranted = state.consentsFor(encounterId).any { it.purpose == ConsentPurpose.AUDIO && it.granted }
    val capture = state.captures[encounterId]
    // Safe calls make audioTask null either when the encounter has no capture entry or when no
    // task has code "A04"; both cases show "未生成" in the status rows.
    val audioTask = capture?.tasks?.firstOrNull { it.code == "A04" }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("语音侍诊", subtitle = "${e.patient.name} · 能力状态", onBack = onBack, trailing = ComposableSingletonsVoiceScreenKt.notConnectedPill)
        // weight(1f) gives the scrolling column all height left over after the top bar and bottom
        // box, keeping the return button pinned. Because scroll comes before padding, the padding
        // scrolls with the content.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(e.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "${e.patient.name} · ${e.patient.gender} · ${e.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // maxLines = 2 cuts off long chief complaints so the header card keeps a
                        // fixed height.
                        Text(
                            e.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                        )
                    }
                }
            }
            InfoBanner("语音识别与实时模型均未接入。本页不提供语音指令执行、AI 分析与方药建议。", PillTone.Risk)
            SectionCard(title = "能力状态", content = ComposableSingletonsVoiceScreenKt.capabilityStatusRows)
            SectionCard(title = "当前状态") {
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("录音授权", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    // Label and colour use the same flag, so the text reads "已授权" in jade only
                    // when consent exists, and "未授权" in the risk colour otherwise.
                    Text(if (audioGranted) "已授权" else "未授权", color = if (audioGranted) DoctorPalette.jade else DoctorPalette.risk, style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("录音任务", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    Text(audioTask?.status?.label ?: "未生成", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                    Text("患者问题", modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
                    // Only the list size is shown, so an empty question list reads "0 条".
                    Text("${e.patientQuestions.size} 条", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
                }
            }
            SectionCard(title = "替代路径") {
                Text(
                    "在语音能力接入前，请使用以下入口完成同样的工作：",
                    color = DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(8.dp))
                // Both alternative-path buttons just forward to the caller's navigation callbacks.
                GhostButton("查看患者档案", onClick = { onOpenPatient() })
                Spacer(Modifier.height(8.dp))
                GhostButton("前往诊后签署", onClick = { onOpenPost() })
            }
            Text(
                "语音能力接入后，所有识别结果仍须医师逐条确认，AI 不签字。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // This box sits outside the scrolling column, so the return button stays visible however
        // long the content grows.
        Box(modifier = Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp), contentAlignment = Alignment.TopStart) {
            // This button triggers the same onBack callback as the top bar.
            PrimaryButton("返回患者战情", onClick = { onBack() })
        }
    }
}
