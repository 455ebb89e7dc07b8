/*
 * Shows a read-only pulse-sensing status page for one encounter, built entirely from the view
 * model's state and never starting or simulating a capture. The encounter is looked up by id. From
 * it the page derives two things: the capture task coded "A05" from that encounter's capture
 * session, and a consent flag from its consent records. Both feed a set of label/value rows. An
 * unknown id renders only a top bar and a not-found message, then returns early. The procedure and
 * recognition sections hold fixed placeholder text, and the only action is a back button that
 * shares the top bar's onBack callback.
 */
package com.vellatra.doctor.ui.feature.pulse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.ConsentPurpose

/**
 * 脉象物理感知页。
 * 单通道脉波采集设备未接入，不输出脉象结论。
 * 展示设备授权、采集任务、质量标记、最近更新、操作规范与识别结果。
 */
@Composable
fun PulseScreen(vm: DoctorViewModel, encounterId: String, onBack: () -> Unit) {
    // collectAsState subscribes to the view model's state flow, so this screen recomposes whenever
    // encounters, captures or consents change.
    val state by vm.state.collectAsState()
    // Only the first encounter with a matching id is used; a missing id yields null and takes the
    // fallback branch below.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    // The fallback still draws the top bar so the user can navigate back. The return skips
    // everything after it, so the code below can treat encounter as non-null.
    if (encounter == null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DoctorPalette.paper)
        ) {
            DoctorTopBar(title = "脉象物理感知", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }

    // captures is keyed by encounter id. A missing entry gives a null session, and the safe calls
    // then make task null as well, which each status row renders as its fallback text.
    val session = state.captures[encounterId]
    // If a session holds several tasks with code "A05", only the first is shown.
    val task = session?.tasks?.firstOrNull { it.code == "A05" }
    // Consent counts only when some record has purpose PULSE and granted true. A PULSE record with
    // granted false, or an empty list, both leave hasConsent false.
    val hasConsent = state.consentsFor(encounterId).any {
        it.purpose == ConsentPurpose.PULSE && it.granted
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
    ) {
        // The subtitle repeats the patient name, and the trailing slot takes a shared value from
        // PulseScreenLambdas rather than an inline lambda.
        DoctorTopBar(
            title = "脉象物理感知",
            subtitle = "${encounter.patient.name} · 单通道采集",
            onBack = onBack,
            trailing = PulseScreenLambdas.topBarPill
        )

        // weight(1f) gives this scrolling column all the height left after the top bar and the
        // bottom button row, which keeps that row pinned. Padding comes after verticalScroll, so
        // the padding scrolls with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // 患者信息
            SectionCard {
                // The avatar keeps a fixed size while the weighted text column takes the remaining
                // width, so long names wrap instead of pushing the avatar out.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁",
                            color = DoctorPalette.ink,
                            style = MaterialTheme.typography.titleMedium
                        )
                        // The chief complaint is capped at two lines to keep the patient card
                        // compact.
                        Text(
                            encounter.chiefComplaint,
                            color = DoctorPalette.inkFaint,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2
                        )
                    }
                }
            }

            // 能力缺口声明
            InfoBanner(
                text = "单通道脉波采集设备未接入。本页不输出脉象结论，也不得将单点信号解释为寸关尺三部分候。",
                tone = PillTone.Info
            )

            // 采集状态
            SectionCard(title = "采集状态") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    // Every status row uses a fixed 72dp label width so the four values line up in
                    // one column.
                    Text(
                        "设备授权",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Both the text and its colour switch on hasConsent: jade when granted, the
                    // risk colour otherwise.
                    Text(
                        if (hasConsent) "已授权" else "未授权 · 需先完成分项同意",
                        color = if (hasConsent) DoctorPalette.jade else DoctorPalette.risk,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Text(
                        "采集任务",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // With a task present, this shows its title and status label; with no session
                    // or no "A05" task, it shows the no-task message.
                    Text(
                        task?.let { "${it.title} · ${it.status.label}" } ?: "未生成脉波采集任务",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Text(
                        "质量标记",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // There are two fallbacks here. The elvis covers a null task or null quality,
                    // and ifBlank covers an empty or whitespace-only quality string; both show
                    // "无", while any other string is shown unchanged.
                    Text(
                        task?.quality?.ifBlank { "无" } ?: "无",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                ) {
                    Text(
                        "最近更新",
                        modifier = Modifier.width(72.dp),
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // This uses the same two-step fallback as the quality row, with "—" shown when
                    // updatedAt is null or blank.
                    Text(
                        task?.updatedAt?.ifBlank { "—" } ?: "—",
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "状态取自采集会话记录；不做本地模拟采集。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            // 操作规范
            SectionCard(title = "操作规范") {
                // This is static placeholder text with no data bound to it.
                Text("待流程图", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
            }

            // 识别结果
            SectionCard(title = "识别结果") {
                // This is likewise static, and no analysis result is read from state.
                Text("待真实分析", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.bodySmall)
            }

            Text(
                text = "设备未接入前不得展示任何信号评分；AI 不替代医师切诊。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // The button row sits outside the scrolling column, so it stays visible at the bottom
        // however long the content grows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This calls the same onBack callback as the top bar, so both exits behave
            // identically.
            GhostButton(text = "返回", onClick = onBack)
        }
    }
}
