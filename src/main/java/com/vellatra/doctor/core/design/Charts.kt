package com.vellatra.doctor.core.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.ClosedFloatingPointRange

/** 轻量健康折线图（Canvas 自绘） */
@Composable
fun LineChart(
    points: List<ChartPoint>,
    modifier: Modifier = Modifier,
    maxValue: Float = 100f,
    unit: String = "",
    referenceRange: ClosedFloatingPointRange<Float>? = null,
    guideLabel: String? = null,
    barMax: Float = 4f,
    lineColor: androidx.compose.ui.graphics.Color = DoctorPalette.jade,
    barColor: androidx.compose.ui.graphics.Color = DoctorPalette.goldSoft,
    emptyText: String = "暂无趋势数据，不推断为正常；请结合本次记录与反馈判断。",
    hint: String = "点击折线查看单日数值",
    labelOf: (ChartPoint) -> String = { "${it.label}：${it.value.fmt()}$unit" },
    footer: String? = null
) {
    // With no points, only the empty-state text is shown, so the drawing and tap code below always
    // has at least one point and never divides by a point count of zero.
    if (points.isEmpty()) {
        // 空数据态：不画图，只给提示文案
        Text(emptyText, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        return
    }
    // The selection is keyed on points, so a new list (by equality) resets it to null and the hint
    // shows again until the user taps.
    var selected by remember(points) { mutableStateOf<Int?>(null) }   // 点击选中点（null 不默认最高/最低）
    // getOrNull turns any index outside the current list into null, which falls back to the hint
    // text.
    val selectedPoint = selected?.let { points.getOrNull(it) }
    // This joins every point, not just the labelled ones, into the accessibility description of
    // the canvas.
    val summary = points.joinToString("，") { "${it.label} ${it.value.fmt()}$unit" }

    Column(modifier) {
        // 点选信息行：默认提示，点击后显示该点的标签与数值
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (selectedPoint == null) hint else labelOf(selectedPoint),
                modifier = Modifier.weight(1f),
                color = if (selectedPoint == null) DoctorPalette.inkFaint else DoctorPalette.ink,
                style = MaterialTheme.typography.labelMedium
            )
            if (guideLabel != null) StatusPill(guideLabel, PillTone.Neutral, PillVariant.Outline)
        }
        Spacer(Modifier.height(6.dp))

        Canvas(
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .semantics { contentDescription = "趋势图：$summary" }
                // 点击命中最近数据点；间距随点数自适应
                .pointerInput(points) {
                    // The gesture block restarts when points changes, so the tap maths always uses
                    // the current list size.
                    detectTapGestures { offset ->
                        val padPx = 8.dp.toPx()
                        // The padding and step must match the drawing code below, or taps would
                        // pick a different dot from the one under the finger. For example, a width
                        // of 300px, 8px padding and 5 points give (300 − 16) / 4 = 71px per step.
                        val stepX = (size.width - padPx * 2) / (points.size - 1).coerceAtLeast(1)
                        // With that step, a tap at x = 120 gives (120 − 8) / 71 ≈ 1.58, which
                        // rounds to index 2. A tap left of the padding rounds to a negative index.
                        val candidate = ((offset.x - padPx) / stepX).roundToInt()
                        // With a single point the divisor is forced to 1, so any tap resolves to
                        // index 0.
                        selected = candidate.coerceIn(0, points.lastIndex)   // 限制在有效下标内
                    }
                }
        ) {
            val padPx = 8.dp.toPx()
            // The plot runs from padPx at the top to bottomY, which leaves a 22dp strip below the
            // chart.
            val bottomY = size.height - 22.dp.toPx()   // 底部留白
            val plotH = bottomY - padPx
            val w = size.width
            val stepX = (w - padPx * 2) / (points.size - 1).coerceAtLeast(1)

            // 网格基线（不参与命中/标注）
            repeat(4) { i ->
                val y = padPx + plotH * i / 3f
                // Four lines at i/3 of the plot height put gridlines at the top, at the thirds and
                // on bottomY.
                drawLine(Color(0x14191B17), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            }
            // 参考区间
            if (referenceRange != null) {
                // The range is scaled against maxValue in the same way as the line. A larger
                // endInclusive gives a smaller y, so top lies above bot.
                val top = bottomY - (referenceRange.endInclusive / maxValue) * plotH
                val bot = bottomY - (referenceRange.start / maxValue) * plotH
                drawRect(
                    DoctorPalette.jadeSoft.copy(alpha = 0.7f), Offset(padPx, top), Size(size.width - padPx * 2, bot - top)
                )
            }
            // 附属柱：仅有真实值的点画；null（缺测）不画，绝不补为 0
            val barPx = 10.dp.toPx()
            // Bars use the same x positions as the dots. A bar value above barMax is capped, so
            // with barMax = 4 a value of 6 fills 0.55 of plotH, and a value of 2 fills half of
            // that.
            points.forEachIndexed { i, p ->
                p.bar?.let { b ->
                    val bh = (minOf(b, barMax) / barMax) * plotH * 0.55f
                    // The bar is centred on the point by shifting it left by half its width.
                    drawRect(barColor, Offset(i * stepX + padPx - barPx / 2f, bottomY - bh), Size(barPx, bh))
                }
            }
            // 主折线
            val path = Path()
            points.forEachIndexed { i, p ->
                val x = i * stepX + padPx
                // Values are not clamped. For example, a value of 50 with maxValue 100 sits
                // halfway up the plot, and a value over maxValue lands above the top padding.
                val y = bottomY - (p.value / maxValue) * plotH
                // The first point starts the path and each later point adds a straight segment.
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            drawPath(path, lineColor, style = Stroke(width = 2.dp.toPx()))
            // 选中点加大描金；未选点仍是小点
            points.forEachIndexed { i, p ->
                val x = i * stepX + padPx
                val y = bottomY - (p.value / maxValue) * plotH
                // Reading selected here makes the canvas redraw when a tap changes it.
                val isSel = selected == i
                drawCircle(if (isSel) DoctorPalette.gold else lineColor, if (isSel) 5.dp.toPx() else 3.dp.toPx(), Offset(x, y))
            }
        }

        // 底部标签（点数超过 5 时仅首/中/末）
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Six or more points show only the first, middle and last labels. For example, 12
            // points give indices 0, 6 and 11, spread to the edges and centre by SpaceBetween.
            val idx = if (points.size <= 5) points.indices.toList()
            else listOf(0, points.size / 2, points.lastIndex).distinct()
            idx.forEach { i ->
                Text(points[i].label, color = if (selected == i) DoctorPalette.ink else DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
            }
        }
        if (footer != null) Text(footer, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Whole numbers drop the decimal, so 72.0 shows as "72", while 36.54 shows as "36.5".
 * String.format uses the default locale, so the decimal separator follows the device.
 */
private fun Float.fmt(): String = if (this % 1f == 0f) this.toInt().toString() else "%.1f".format(this)
