/*
 * Holds fixed pieces of Compose UI for an offline and device status screen, each stored as a
 * parameterless composable lambda on a single object. The lambdas are created once when the object
 * is first used and can be passed as content slots. Lambdas with a ColumnScope receiver emit
 * stacked content, and those with a RowScope receiver emit a single StatusPill for a row slot.
 * None of them reads state or takes arguments, so what they draw depends only on the hard-coded
 * strings and lists, DoctorPalette colors and MaterialTheme typography. Nothing requires them to
 * be called in any particular order.
 */
package com.vellatra.doctor.ui.feature.offline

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
import com.vellatra.doctor.core.design.StatTile
import com.vellatra.doctor.core.design.StatusPill

/**
 * Every member is an internal val rather than a function, so each lambda instance is shared by all
 * callers instead of being rebuilt.
 */
internal object ComposableSingletonsOfflineScreenKt {
    /**
     * Lays three equal-width tiles in one row with 8dp gaps, then adds a 6dp spacer below. Callers
     * get that gap without adding their own. The tiles share the Neutral tone and a fixed dash
     * value and differ only in label.
     */
    internal val deviceStatTiles: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each tile uses weight(1f), so the row width minus the gaps is split three ways. In a
            // 300dp row, two 8dp gaps leave 284dp, which gives about 94.7dp per tile.
            StatTile(
                value = "—",
                label = "\u8bbe\u5907\u672a\u63a5\u5165",
                modifier = Modifier.weight(1f),
                tone = PillTone.Neutral
            )
            StatTile(
                value = "—",
                label = "\u5f02\u5e38\u6761\u76ee",
                modifier = Modifier.weight(1f),
                tone = PillTone.Neutral
            )
            StatTile(
                value = "—",
                label = "\u5f85\u540c\u6b65",
                modifier = Modifier.weight(1f),
                tone = PillTone.Neutral
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
    }

    /**
     * This block, networkNotConnectedPill, pendingSyncNotConnectedPill and
     * emergencyNotConnectedPill are separate values with identical content. Changing one leaves
     * the others as they are.
     */
    internal val deviceNotConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "\u672a\u63a5\u5165",
            tone = PillTone.Neutral
        )
    }

    /**
     * Builds one row per name/status pair. Each row has the name over its status line on the left
     * and a neutral pill on the right. All four entries carry the same status string, so each row
     * differs only by its name.
     */
    internal val deviceRows: @Composable ColumnScope.() -> Unit = {
        val rows = listOf(
            "\u667a\u80fd\u6212\u6307" to "\u672a\u63a5\u5165 · 不显示电量与连接状态",
            "\u667a\u80fd\u773c\u7f69" to "\u672a\u63a5\u5165 · 不显示电量与连接状态",
            "\u667a\u80fd\u773c\u955c" to "\u672a\u63a5\u5165 · 不显示电量与连接状态",
            "\u667a\u80fd\u624b\u73af" to "\u672a\u63a5\u5165 · 不显示电量与连接状态",
        )
        for ((name, status) in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column whatever width remains after the pill is measured.
                // Long names or status lines therefore wrap inside the column instead of pushing
                // the pill out of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = name,
                        color = DoctorPalette.ink,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = status,
                        color = DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // 各智能设备尚未接入真实连接数据，统一标记为未接入。
                StatusPill(
                    text = "\u672a\u63a5\u5165",
                    tone = PillTone.Neutral
                )
            }
        }
    }

    /**
     * Two muted notes separated by 6dp. The second uses the smaller labelSmall style, so it reads
     * as secondary to the first.
     */
    internal val deviceNotes: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "\u8bbe\u5907\u91c7\u96c6\u672a\u63a5\u5165；本页不显示心率、血氧、脑电等推测值。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "四诊采集状态请以「采集与交接」页的实际记录为准。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * A single muted bodySmall note. It has no spacer, so any spacing around it is left to the
     * caller.
     */
    internal val networkNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "\u7f51\u7edc\u8d28\u91cf、云端服务与同步时间未接入检测；请以系统网络提示为准。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Must be invoked inside a Row because of its RowScope receiver. It draws the same neutral
     * pill as the other not-connected pills.
     */
    internal val networkNotConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "\u672a\u63a5\u5165",
            tone = PillTone.Neutral
        )
    }

    internal val alertNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "异常预警由设备监测与患者端上报触发，尚未接入；本页不生成示例异常或风险结论。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Draws each tip as its own Text prefixed with a dot bullet, in list order. It has no spacing
     * between lines, so the three tips sit directly under one another.
     */
    internal val offlineModeTips: @Composable ColumnScope.() -> Unit = {
        val rows = listOf(
            "网络或设备中断时，可手动切换离线降级模式，继续使用本地能力",
            "需要留证时使用文字记录；语音与拍照能力未接入时不冒充已采集",
            "出现急症表现时，按院内流程立即由医师评估与处置，不依赖本页判断",
        )
        for (row in rows) {
            Text(
                text = "· $row",
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Each pair's Boolean decides how that capability is shown. With the current list, four
     * entries render as available and three as not connected. Adding or changing a capability only
     * requires editing its pair.
     */
    internal val offlineCapabilityRows: @Composable ColumnScope.() -> Unit = {
        val rows = listOf(
            "患者信息查看" to true,
            "本地知识库检索" to true,
            "历史医案查看" to true,
            "离线文字记录" to true,
            "离线语音记录" to false,
            "本地 AI 分析" to false,
            "文件上传排队" to false,
        )
        for ((name, enabled) in rows) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "· $name",
                    modifier = Modifier.weight(1f),
                    color = DoctorPalette.inkSoft,
                    style = MaterialTheme.typography.bodySmall
                )
                // Text and tone come from the same flag, so they cannot disagree. true gives "可用"
                // in Jade, and false gives "未接入" in Neutral.
                StatusPill(
                    text = if (enabled) "可用" else "未接入",
                    tone = if (enabled) PillTone.Jade else PillTone.Neutral
                )
            }
        }
    }

    /**
     * The only standalone pill here in the Jade tone. All the other standalone pills are Neutral.
     */
    internal val textAvailablePill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "\u6587\u5b57\u53ef\u7528",
            tone = PillTone.Jade
        )
    }

    internal val pendingSyncNotConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "\u672a\u63a5\u5165",
            tone = PillTone.Neutral
        )
    }

    /**
     * A muted note with no count or progress value of any kind.
     */
    internal val pendingSyncNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "待同步条目与同步进度未接入统计；本页不显示推测数量。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val emergencyNotConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "\u672a\u63a5\u5165",
            tone = PillTone.Neutral
        )
    }

    /**
     * A muted bodySmall note, styled the same as the other single-sentence notes.
     */
    internal val emergencyNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "急症预警由患者端上报与设备监测触发，尚未接入；本次无急症记录，本页不生成示例病例。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * Renders the steps as numbered rows. The number comes from the list position, so reordering
     * or inserting items renumbers them automatically.
     */
    internal val emergencySteps: @Composable ColumnScope.() -> Unit = {
        val items = listOf(
            "立即联系主诊医师并按院内急症流程处置",
            "同步患者关键数据与用药信息，供接诊医师判断",
            "需要时转急诊或启动机构应急预案",
            "记录处置过程与时间，签署后归档",
        )
        items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip(CircleShape) comes before background, so the fill is painted inside the
                // circle. Swapping the two would paint a square behind the number.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(DoctorPalette.inkWashStrong),
                    contentAlignment = Alignment.Center
                ) {
                    // index is zero-based, so adding 1 makes the first step show "1" and the
                    // fourth show "4".
                    Text(
                        text = (index + 1).toString(),
                        color = DoctorPalette.inkSoft,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // Inside the Row, this 8dp square acts as a horizontal gap between badge and text.
                // Its 8dp height is smaller than the 18dp badge, so it does not change the row
                // height.
                Spacer(modifier = Modifier.size(8.dp))
                Text(
                    text = item,
                    modifier = Modifier.weight(1f),
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    /**
     * Uses labelSmall rather than bodySmall, so this note renders smaller than the other
     * single-sentence notes.
     */
    internal val timelineNote: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "设备断连、网络中断与权限变更记录未接入，暂无法生成本次事件时间线。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
