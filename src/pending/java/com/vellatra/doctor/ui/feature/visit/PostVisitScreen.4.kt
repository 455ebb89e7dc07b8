package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.GhostButton
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.PrescriptionRules
import com.vellatra.doctor.data.RxLine

@Composable
private fun ColumnScope.PostVisitSectionContent(
    rxLines: List<RxLine>, onOpenRxCheck: () -> Unit,
    onOpenRxAdjust: () -> Unit, rulesState: MutableState<PrescriptionRules?>,
) {
    // 合理用药检查区：展示公版配伍规则检查结果（已加载才显示结论；未加载不下判断），
    // 顺带如实标注尚未接入的能力（剂量 / 中西药相互作用），并提供进入临床安全检查与方药调整的入口。
    val rules = rulesState.value
    // A null value means the rules are not loaded yet; no verdict is shown rather than an implied
    // pass.
    if (rules != null) {
        val names = rxLines.map { it.name }
        val pair = rules.check(names)          // 配伍禁忌与妊娠禁忌的命中结果
        // Counts every hit whose type is not "妊娠禁忌", so two conflicting pairs plus one pregnancy
        // hit give "2 项".
        val pregRedP = pair.count { it.type != "妊娠禁忌" }
        // Only whether a pregnancy hit exists matters for the summary row; all hits are still
        // listed individually below.
        val pregP = pair.firstOrNull { it.type == "妊娠禁忌" }
        val rows = listOf(
            "配伍禁忌（十八反 / 十九畏）" to (if (pregRedP > 0) "$pregRedP 项" else "通过"),
            "妊娠禁忌（公版歌诀）" to (if (pregP != null) "需确认孕产状态" else "未涉及"),
            "药典剂量" to "未接入",
            "中西药相互作用" to "未接入",
        )
        rows.forEach { (label, result) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tone is chosen by matching the displayed result text, so the strings here must
                // stay identical to those built in rows; any other text, such as "2 项" or
                // "需确认孕产状态", falls through to Risk.
                val tone = when (result) {
                    "通过" -> PillTone.Jade
                    "未接入" -> PillTone.Neutral
                    "未涉及" -> PillTone.Jade
                    else -> PillTone.Risk   // 检查异常（配伍禁忌 / 妊娠禁忌待确认）
                }
                StatusPill(result, tone)
                Spacer(Modifier.size(8.dp))
                Text(label, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
            }
        }
        // 逐条展开命中的规则
        pair.forEach { r ->
            // 妊娠禁忌用金色提示，其余用朱砂警示
            val isPreg = r.type == "妊娠禁忌"
            // The spacer is inside the loop, so each hit card gets its own gap from the row above.
            Spacer(Modifier.height(6.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isPreg) DoctorPalette.goldSoft else DoctorPalette.riskSoft)
                    .padding(10.dp),
            ) {
                Text(
                    "${r.type}：${r.title}",
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Medium,
                    color = if (isPreg) DoctorPalette.gold else DoctorPalette.risk,
                )
                Text(
                    r.detail,
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkSoft,
                )
                // 歌诀原文：非空才显示
                if (r.verse.isNotBlank()) {
                    Text(
                        "原文：${r.verse}",
                        style = MaterialTheme.typography.labelSmall,
                        color = DoctorPalette.inkFaint,
                    )
                }
            }
        }
        Text(
            "规则来自公版歌诀（十八反 / 十九畏共 ${rules.pairCount} 对、妊娠禁忌 ${rules.pregnancyCount} 味）；剂量规则与合理用药库尚未接入，未知药品不得宣称已检查。",
            modifier = Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    } else {
        Text(
            "正在读取公版配伍规则；未加载完成前不宣称已检查。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.gold,
        )
    }
    // The entry buttons are shown whether or not the rules have loaded.
    Spacer(Modifier.height(8.dp))
    GhostButton("进入临床安全检查（配伍 / 合并用药 / 决策）", onClick = onOpenRxCheck)
    Spacer(Modifier.height(8.dp))
    GhostButton("方药调整与确认", onClick = onOpenRxAdjust)
}
