/*
 * Pieces of the operations screens (family, network, selection, packages, devices): filter chips,
 * the data-status row and the small stat.
 */
package com.vellatra.doctor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.data.OpsTier

/** 筛选片：横向一排，选中项实底；[dark] 用于深色底。 */
@Composable
fun OpsFilterChips(options: List<String>, selected: Int, dark: Boolean = false, onSelected: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEachIndexed { i, option ->
            val on = i == selected
            val shape = RoundedCornerShape(DoctorShape.tag)
            Text(
                option,
                modifier = Modifier
                    .clip(shape)
                    .background(
                        when {
                            on && dark -> DoctorPalette.goldOnDark
                            on -> DoctorPalette.jade
                            dark -> DoctorPalette.onDarkVeil
                            else -> DoctorPalette.card
                        },
                    )
                    .border(1.dp, if (dark) DoctorPalette.onDarkWash else DoctorPalette.line, shape)
                    .clickable { onSelected(i) }
                    .padding(horizontal = DoctorSpace.md, vertical = 6.dp),
                color = when {
                    on && dark -> DoctorPalette.heroDeep
                    on -> Color.White
                    dark -> DoctorPalette.onDark
                    else -> DoctorPalette.inkSoft
                },
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/** 运营数据状态行：同步中、同步失败（沿用缓存）或缓存时间。 */
@Composable
fun OpsDataStatus(busy: Boolean, error: String?, cachedAt: String?) {
    when {
        busy -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(DoctorSpace.sm)) {
            CircularProgressIndicator(Modifier.size(14.dp), color = DoctorPalette.jade, strokeWidth = 2.dp)
            Text("正在同步运营数据…", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
        error != null -> InfoBanner(
            if (cachedAt != null) "同步失败：$error；当前显示 $cachedAt 的缓存。" else "同步失败：$error",
            PillTone.Risk,
        )
        cachedAt != null -> Text("数据时间 $cachedAt", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    }
}

/** 运营小统计：数值 + 标签，数值按 [tone] 着色。 */
@Composable
fun OpsMiniStat(value: String, label: String, modifier: Modifier = Modifier, tone: PillTone) {
    Column(
        modifier
            .clip(RoundedCornerShape(DoctorShape.control))
            .background(tone.bg)
            .padding(horizontal = 10.dp, vertical = DoctorSpace.sm),
    ) {
        Text(value, style = MaterialTheme.typography.titleMedium, color = tone.fg, maxLines = 1)
        Text(label, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint, maxLines = 1)
    }
}

/** 运营分层徽章：公立 / 连锁 / 社区。 */
@Composable
fun OpsTierPill(tier: OpsTier) = StatusPill(
    tier.label,
    when (tier) {
        OpsTier.PUBLIC -> PillTone.Jade
        OpsTier.CHAIN -> PillTone.Gold
        OpsTier.COMMUNITY -> PillTone.Info
    },
)
