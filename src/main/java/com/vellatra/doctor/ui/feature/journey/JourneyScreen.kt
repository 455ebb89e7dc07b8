/*
 * Builds a fixed, scrollable screen from hard-coded text: a five-stage treatment journey, the
 * roles involved, shared platform capabilities and closing principles. The stage records live in a
 * private list that the screen walks in order. For each record it draws a row with a numbered
 * circle, title and owner, followed by that stage's bullet points. The top bar stays outside the
 * scrolling region, and its back action is the onBack callback passed straight through.
 */
package com.vellatra.doctor.ui.feature.journey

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * index is a display string drawn inside the circle badge, not a position. Screen order comes from
 * the order of STAGES, not from this value.
 */
private data class Stage(val index: String, val title: String, val owner: String, val points: List<String>)

/**
 * Declaration order is display order, so appending a Stage here is enough to render it; no count
 * is kept elsewhere. Each stage has three points, but the renderer loops over whatever the list
 * holds, including an empty one.
 */
private val STAGES = listOf(
    Stage("1", "初诊 · 全面采集", "患者 / 学徒", listOf("面象、舌象、语音、脉象采集", "问诊填写与 HDEB 信息录入", "患者端在家或到院完成采集")),
    Stage("2", "分析 · 医师辨证", "医师 / 国医大师经验", listOf("四诊证据 + HDEB 综合整理", "证据融合与辨证候选", "医师确认证型、治法与方药方向")),
    Stage("3", "制定方案 · 五法协同", "国医大师 / 学徒", listOf("安神、解郁、开窍、定志、养正", "中药方剂、饮食、行为、外治组合", "方案拆解为可执行任务")),
    Stage("4", "执行干预 · 持续监测", "健康管理师 / 患者", listOf("每日任务、打卡与提醒", "设备监测与异常预警", "执行回执按任务记录回传")),
    Stage("5", "复诊评估 · 动态调整", "国医大师", listOf("多维趋势与疗效对比", "症状、舌脉与 HDEB 变化", "调整方案并进入下一周期"))
)

@Composable
fun JourneyScreen(vm: DoctorViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(DoctorPalette.paper)) {
        DoctorTopBar("完整诊疗旅程 · 多角色协作", "以四诊为根 · HDEB 为基 · 三层为纲 · 五法为目 · 稳态为目标", onBack)
        // weight(1f) gives this column the height left below the top bar, so the top bar stays
        // fixed while only this region scrolls.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            InfoBanner("患者为本、医师主导、AI 只做整理与候选；多角色协同与全流程闭环为产品设计目标，能力是否可用以「能力状态」为准。", PillTone.Info)
            SectionCard(title = "五段旅程", lead = { Text("初诊 → 分析 → 方案 → 执行 → 复诊", color = DoctorPalette.inkMuted, fontSize = 12.sp) }) {
                STAGES.forEach { s ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // clip comes before background, so the accent fill is painted only
                            // inside the circle. In the reverse order the full square would be
                            // filled.
                            Box(
                                Modifier.size(24.dp).clip(CircleShape).background(DoctorPalette.accent),
                                contentAlignment = Alignment.Center
                            ) { Text(s.index, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp) }
                            Text(s.title, fontWeight = FontWeight.SemiBold, color = DoctorPalette.inkStrong)
                            Text("负责：${s.owner}", color = DoctorPalette.inkMuted, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        // The bullet glyph is part of the text itself, so a wrapped line continues
                        // at the left edge rather than indenting under the bullet.
                        s.points.forEach { p -> Text("・ $p", color = DoctorPalette.inkMuted, fontSize = 12.sp) }
                    }
                }
            }
            SectionCard(title = "多角色协同", lead = { Text("各司其职、协同闭环", color = DoctorPalette.inkMuted, fontSize = 12.sp) }) {
                // Unlike STAGES, these role and capability lists are literals inside the
                // composable and are rebuilt on each recomposition. Each entry is rendered as
                // muted bullet text, the same way as stage points.
                listOf("国医大师：证候归纳、方案定稿", "主治/学徒：学习与临床整理", "健康管理师：监测分析与执行预警", "患者：系统任务执行与打卡").forEach { r ->
                    Text("・ $r", color = DoctorPalette.inkMuted, fontSize = 12.sp)
                }
            }
            SectionCard(title = "平台能力中台", lead = { Text("统一支撑各角色与流程", color = DoctorPalette.inkMuted, fontSize = 12.sp) }) {
                listOf("账号、病例、HDEB、设备数据", "安全（脱敏、AI 须授权）", "医师可信授权", "模板与输出一致性").forEach { s ->
                    Text("・ $s", color = DoctorPalette.inkMuted, fontSize = 12.sp)
                }
            }
            // This card is called without a lead, relying on SectionCard's default for that
            // parameter. Its body is a Gold-tone banner rather than bullet text.
            SectionCard(title = "闭环原则") {
                InfoBanner("监测仅用于风险预警，不出诊断；方案变更需重新授权；任务与疗效绑定，不达标则调整。", PillTone.Gold)
            }
        }
    }
}
