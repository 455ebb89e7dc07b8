package com.vellatra.doctor.ui.feature.evidence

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
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.PrimaryButton
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.SegmentedPills
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter

@Composable
fun EvidenceScreen(
    vm: DoctorViewModel,
    encounterId: String,
    onBack: () -> Unit,
    onOpenExam: () -> Unit,
    onOpenFace: () -> Unit = {},
    onOpenTongue: () -> Unit = {},
) {
    val state by vm.state.collectAsState()
    // Looked up on every recomposition, so the screen follows the view model's encounter list and
    // falls back to the not-found view if the id disappears.
    val encounter = state.encounters.firstOrNull { it.id == encounterId }
    // Confirmations live only in this composition and are never saved. Leaving the screen clears
    // them, and they are keyed by EvidenceItem.key.
    var checkedKeys by remember { mutableStateOf(setOf<String>()) }
    var message by remember { mutableStateOf<String?>(null) }
    // Index into the SegmentedPills options below, not into items: 0 face, 1 pulse, 2 voice,
    // anything else tongue.
    var selectedTab by remember { mutableIntStateOf(0) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper),
    ) {
        // The early return still shows a top bar, so the user can navigate back from a missing
        // encounter.
        if (encounter == null) {
            DoctorTopBar("四诊证据采集", onBack = onBack)
            Text("就诊记录不存在。", modifier = Modifier.padding(20.dp), color = DoctorPalette.inkFaint)
            return@Column
        }

        // Face and tongue both read the "望" records, so they always share quality, tone and
        // findings. Only their empty-state text differs.
        val items = listOf(
            EvidenceItem(
                key = "face",
                title = "面色 · 气色分析",
                quality = examQuality(encounter, "望"),
                tone = examTone(encounter, "望"),
                findings = examFindings(encounter, "望").ifBlank { "尚未采集望诊记录" },
                note = "自然光下正面取景，避免美颜与滤镜",
            ),
            EvidenceItem(
                key = "tongue",
                title = "舌象 · 舌面采集",
                quality = examQuality(encounter, "望"),
                tone = examTone(encounter, "望"),
                findings = examFindings(encounter, "望").ifBlank { "尚未采集舌象记录" },
                note = "伸舌自然、光线均匀；须拍舌面与舌下",
            ),
            EvidenceItem(
                key = "voice",
                title = "声音 · 语音样本",
                quality = examQuality(encounter, "闻"),
                tone = examTone(encounter, "闻"),
                findings = examFindings(encounter, "闻").ifBlank { "尚未采集闻诊记录" },
                note = "环境噪声低于 45 dB；采样 10 秒以上",
            ),
            EvidenceItem(
                key = "pulse",
                title = "脉象 · 设备采集",
                quality = examQuality(encounter, "切"),
                tone = examTone(encounter, "切"),
                findings = examFindings(encounter, "切").ifBlank { "尚未采集脉象记录" },
                note = "单通道脉波，不得解释为寸关尺三部分候",
            ),
        )
        // Must stay in step with the options order "面象", "脉象", "声音", "其他". Reordering either list
        // shows the wrong card under a tab.
        val visible = when (selectedTab) {
            0 -> items.filter { it.key == "face" }
            1 -> items.filter { it.key == "pulse" }
            2 -> items.filter { it.key == "voice" }
            else -> items.filter { it.key == "tongue" }
        }

        // takeLast(6) returns the whole id when it is shorter than six characters.
        DoctorTopBar(
            title = "四诊证据采集",
            subtitle = "${encounter.patient.name} · 就诊尾号 ${encounter.id.takeLast(6)}",
            onBack = onBack,
            trailing = {
                StatusPill("${checkedKeys.size}/${items.size} 已确认", PillTone.Neutral)
            },
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(title = "采集进度", trailing = {}) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One bar segment per item, in items order (face, tongue, voice, pulse), not
                    // in tab order.
                    items.forEach { item ->
                        val done = item.key in checkedKeys
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(6.dp)
                                .clip(RoundedCornerShape(DoctorShape.tag))
                                .background(
                                    if (done) DoctorPalette.jadeMid else DoctorPalette.inkWashSoft,
                                ),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "必须项未确认时不得提交采集；缺失项会写入证据缺口。",
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                )
            }

            SegmentedPills(
                options = listOf("面象", "脉象", "声音", "其他"),
                selected = selectedTab,
                onSelect = { selectedTab = it },
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(modifier = Modifier.weight(1f)) {
                    GhostButton(text = "打开面象采集", onClick = onOpenFace)
                }
                Box(modifier = Modifier.weight(1f)) {
                    GhostButton(text = "打开舌象采集", onClick = onOpenTongue)
                }
            }

            // Only the selected tab's single card is shown, so every tab must be visited to
            // confirm all four items.
            visible.forEach { item ->
                val checked = item.key in checkedKeys
                // The preview turns jade only when real findings exist. Missing ones are detected
                // by the "尚未采集" prefix that every ifBlank fallback shares, so new fallbacks need
                // that prefix.
                SectionCard(
                    title = item.title,
                    trailing = {
                        StatusPill(
                            text = if (checked) "已确认" else "待确认",
                            tone = if (checked) PillTone.Jade else item.tone,
                        )
                    },
                ) {
                    // 占位预览区
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(110.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(
                                if (item.findings.startsWith("尚未采集"))
                                    DoctorPalette.inkWashSoft
                                else
                                    DoctorPalette.jadeSoft,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "文本记录 · 图像预览未接入",
                                style = MaterialTheme.typography.labelSmall,
                                color = DoctorPalette.inkFaint,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = item.findings,
                                style = MaterialTheme.typography.bodyMedium,
                                color = DoctorPalette.ink,
                            )
                        }
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "采集质量：${item.quality} · ${item.note}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            GhostButton(
                                text = "重拍 / 重采",
                                onClick = { message = "设备未接入，未重新采集 ${item.title}" },
                            )
                        }
                        Box(modifier = Modifier.weight(1f)) {
                            GhostButton(
                                text = if (checked) "取消确认" else "确认质量",
                                onClick = {
                                    checkedKeys = if (checked) {
                                        // Set arithmetic makes repeated taps idempotent. Removing
                                        // an absent key or adding a present one changes nothing.
                                        checkedKeys - item.key
                                    } else {
                                        checkedKeys + item.key
                                    }
                                },
                            )
                        }
                    }
                }
            }

            // One shared message slot. Each action overwrites the previous text, and the banner
            // stays until the next one replaces it.
            message?.let { InfoBanner(text = it, tone = PillTone.Jade) }

            Text(
                "原件加密、哈希与设备 SDK 待接入。",
                style = MaterialTheme.typography.labelSmall,
                color = DoctorPalette.inkFaint,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DoctorPalette.card)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // Nothing is persisted. The confirmations still vanish when the screen leaves
                // composition.
                GhostButton(
                    text = "暂存",
                    onClick = { message = "采集结果未保存，仅停留当前页面" },
                )
            }
            Box(modifier = Modifier.weight(1.4f)) {
                PrimaryButton(
                    text = "完成采集",
                    onClick = {
                        if (checkedKeys.size < items.size) {
                            // Confirmation does not depend on whether findings exist. With 4 items
                            // and 1 confirmed, this reads "尚有 3 项未确认".
                            message = "尚有 ${items.size - checkedKeys.size} 项未确认，不能提交"
                        } else {
                            // Reached only when all four keys are confirmed, because checkedKeys
                            // can only hold keys from items.
                            onOpenExam()
                        }
                    },
                )
            }
        }
    }
}

/**
 * Merges findings from every record of this kind, joined with "；". With no matching records the
 * result is "", which triggers the caller's ifBlank fallback.
 */
private fun examFindings(encounter: Encounter, kind: String): String =
    encounter.fourExam.filter { it.kind == kind }.flatMap { it.findings }.joinToString("；")

/**
 * Only the first matching record counts. With none, the quality shows "待采集".
 */
private fun examQuality(encounter: Encounter, kind: String): String =
    encounter.fourExam.firstOrNull { it.kind == kind }?.quality ?: "待采集"

/**
 * Uses the same first record as examQuality. Any qualityTone other than "ok" or "warn", including
 * a missing record, shows as Neutral.
 */
private fun examTone(encounter: Encounter, kind: String): PillTone =
    when (encounter.fourExam.firstOrNull { it.kind == kind }?.qualityTone) {
        "ok" -> PillTone.Jade
        "warn" -> PillTone.Gold
        else -> PillTone.Neutral
    }
