package com.vellatra.doctor.ui.feature.face

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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

/**
 * 面象采集页。
 * 相机未接入，不输出面象结论；展示影像授权、A02 采集任务状态、拍摄指引与下一步（舌象）。
 */
@Composable
fun FaceScreen(model: DoctorViewModel, encounterId: String, onBack: () -> Unit, onTongue: () -> Unit) =
    ImageCaptureScreen(
        model, encounterId, onBack, "面象", "A02", "面色与光泽", "下一步：舌象", onTongue,
        cameraNotConnectedPill, threeViewsPill, shootingGuide, modelNotConnectedNotice,
    )

/**
 * 影像采集页（面象、舌象共用）：[kind] 名称、[taskCode] 采集任务、[judged] 不输出的判断；
 * 展示影像授权、任务状态、拍摄指引与下一步。
 */
@Composable
internal fun ImageCaptureScreen(
    model: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    kind: String,
    taskCode: String,
    judged: String,
    nextLabel: String,
    onNext: () -> Unit,
    topTrailing: @Composable RowScope.() -> Unit,
    guideTrailing: @Composable RowScope.() -> Unit,
    guide: @Composable ColumnScope.() -> Unit,
    result: @Composable ColumnScope.() -> Unit,
) {
    val state by model.state.collectAsState()
    val encounter = state.encounters.firstOrNull { it.id == encounterId }

    if (encounter == null) {
        Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
            DoctorTopBar(title = "${kind}采集", onBack = onBack)
            Text("就诊记录不存在。", color = DoctorPalette.inkFaint, modifier = Modifier.padding(20.dp))
        }
        return
    }

    // 任务按代码查找；无采集会话或无该任务时各行显示占位文字
    val task = state.captureFor(encounterId)?.tasks?.firstOrNull { it.code == taskCode }
    val hasConsent = state.consentsFor(encounterId).any { it.purpose == ConsentPurpose.IMAGE && it.granted }

    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar(title = "${kind}采集", subtitle = "${encounter.patient.name} · 三视角", onBack = onBack, trailing = topTrailing)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(name = encounter.patient.name, size = 40)
                    Spacer(Modifier.size(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text("${encounter.patient.name} · ${encounter.patient.gender} · ${encounter.patient.age}岁", color = DoctorPalette.ink, style = MaterialTheme.typography.titleMedium)
                        Text(encounter.chiefComplaint, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall, maxLines = 2)
                    }
                }
            }
            InfoBanner("相机未接入。本页不拍摄、不识别，也不输出${judged}判断。", PillTone.Info)
            SectionCard(title = "采集状态") {
                StatusRow("影像授权", if (hasConsent) "已授权" else "未授权 · 需先完成分项同意", if (hasConsent) DoctorPalette.jade else DoctorPalette.risk)
                StatusRow("采集任务", task?.let { "${it.title} · ${it.status.label}" } ?: "未生成${kind}采集任务", DoctorPalette.inkSoft)
                StatusRow("质量标记", task?.quality?.ifBlank { "无" } ?: "无", DoctorPalette.inkSoft)
                StatusRow("最近更新", task?.updatedAt?.ifBlank { "—" } ?: "—", DoctorPalette.inkSoft)
                Spacer(Modifier.height(6.dp))
                Text("状态取自采集会话记录；不做本地模拟采集。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
            SectionCard(title = "拍摄指引", trailing = guideTrailing, content = guide)
            SectionCard(title = "识别结果", content = result)
        }
        Row(Modifier.fillMaxWidth().background(DoctorPalette.card).padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GhostButton(text = "返回", modifier = Modifier.weight(1f), onClick = onBack)
            PrimaryButton(text = nextLabel, modifier = Modifier.weight(1.3f), onClick = onNext)
        }
    }
}

/** 状态行：定宽标签 + 值，四行对齐。 */
@Composable
private fun StatusRow(label: String, value: String, color: androidx.compose.ui.graphics.Color) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, modifier = Modifier.width(72.dp), color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        Text(value, color = color, style = MaterialTheme.typography.bodySmall)
    }
}
