/*
 * Holds seven composable content blocks, each a parameterless val with no state of its own. Three
 * take a RowScope and draw only a StatusPill label. Four take a ColumnScope and draw static
 * reference content: rows built from STAGES, a two-column role grid, a five-item layer list and a
 * bullet list of rules. Their output depends only on STAGES, the hard-coded lists and the
 * DoctorPalette and MaterialTheme values they read.
 */
package com.vellatra.doctor.ui.feature.journey

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Because this is an object, each val below is initialized once, on first access, and every caller
 * gets that same lambda instance.
 */
internal object `ComposableSingletons$JourneyScreenKt` {

    internal val `lambda$1595895234`: @Composable (RowScope.() -> Unit) = {
        StatusPill("流程说明", PillTone.Neutral)
    }

    /**
     * Draws one row per STAGES entry, in list order, then a fixed footnote after the last row. An
     * empty STAGES leaves only the footnote.
     */
    internal val `lambda$-273389447`: @Composable (ColumnScope.() -> Unit) = {
        for (stage in STAGES) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A 26 dp circular badge whose centered text is stage.index, used as given with no
                // formatting.
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(DoctorPalette.inkWashStrong),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stage.index,
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.size(10.dp))
                // weight(1f) gives the text column all the width left after the 26 dp badge and
                // the 10 dp spacer, so long titles wrap inside the row instead of widening it.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = stage.title,
                        color = DoctorPalette.ink,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The owner is interpolated after a fixed label prefix, so an empty owner
                    // still shows the prefix.
                    Text(
                        text = "责任角色：${stage.owner}",
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // Each point becomes its own bullet line. A stage with no points shows only
                    // its title and owner line.
                    for (point in stage.points) {
                        Text(
                            text = "· $point",
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
        Text(
            text = "本页说明标准流程，不代表某位患者的当前进度；实际进度以患者详情与医案为准。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * The count in this label is fixed text. It matches the six entries of the roles list in
     * lambda$-712350288 and must be edited by hand if that list changes.
     */
    internal val `lambda$373898425`: @Composable (RowScope.() -> Unit) = {
        StatusPill("6 个角色", PillTone.Jade)
    }

    internal val `lambda$-712350288`: @Composable (ColumnScope.() -> Unit) = {
        val roles = listOf(
            "患者" to "手机端：数据采集、任务执行、自我管理",
            "国医大师" to "经验与学术传承（专家智能体未接入）",
            "执业医师 / 学徒" to "协助采集、执行方案、反馈异常",
            "健康管理师" to "日常随访、生活方式指导、异常上报",
            "医疗机构" to "线下/互联网：检查、配送、多学科协作",
            "超级智能中枢" to "规划形态（执行引擎未接入）",
        )
        // Two role cards per row
        for (row in roles.chunked(2)) {
            // chunked(2) turns the six roles into three pairs. With an odd count, the last chunk
            // holds one card whose weight(1f) lets it take the whole row width rather than half.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for ((name, desc) in row) {
                    // Equal weight(1f) splits each row evenly between its two cards. Clip comes
                    // before background so the fill follows the rounded corners.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DoctorPalette.inkWash)
                            .padding(8.dp),
                    ) {
                        Text(
                            text = name,
                            color = DoctorPalette.jade,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = desc,
                            color = DoctorPalette.inkSoft,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // This spacer follows every pair, including the last, so the block ends with 6 dp of
            // empty space.
            Spacer(Modifier.height(6.dp))
        }
    }

    /**
     * Fixed text matching the five entries of the layers list in lambda$1823257137. It does not
     * follow changes to that list.
     */
    internal val `lambda$-1385461446`: @Composable (RowScope.() -> Unit) = {
        StatusPill("5 层", PillTone.Neutral)
    }

    internal val `lambda$1823257137`: @Composable (ColumnScope.() -> Unit) = {
        val layers = listOf(
            "多模态数据层" to "面象、舌象、语音、脉象、设备数据、问诊信息",
            "HDEB 数据中台" to "H 人文 / D 饮食 / E 环境 / B 生理四域融合",
            "三层知识与推理" to "总神 / 轴分神 / 五脏藏神 → 证候与治法",
            "五法协同方案库" to "安神 / 解郁 / 开窍 / 定志 / 养正",
            "数据安全与学术传承" to "隐私、授权、审计、知识沉淀与教学",
        )
        for ((title, detail) in layers) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) leaves the trailing pill at its natural width on the right while the
                // title and detail wrap in the remaining space.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = DoctorPalette.ink,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        text = detail,
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Every layer gets the same label here, since no per-layer value is passed to the
                // pill.
                StatusPill("查能力状态", PillTone.Neutral)
            }
        }
    }

    /**
     * Four fixed rules, each drawn as a bullet line in list order. Unlike the other column blocks,
     * this one draws no stage data, cards or trailing pill.
     */
    internal val `lambda$63897266`: @Composable (ColumnScope.() -> Unit) = {
        val rules = listOf(
            "AI 只做整理、候选与提示，诊断与签署由医师完成",
            "证据不足不生成确定性结论，缺口显式保留",
            "任务与患者端同源，执行回执可追溯",
            "签后更正只能新建版本，原版本不覆盖",
        )
        for (rule in rules) {
            Text(
                text = "· $rule",
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
