/*
 * Renders count distributions as horizontal bar charts inside section cards, each row built from a
 * label, a proportional bar and the number. Callers can turn raw strings into (label, count) pairs
 * with toDistribution. They pass those pairs to KnowledgeDistributionCard, which sorts and trims
 * them, then scales each bar against the largest count shown. KnowledgeDistributionPair stacks two
 * such cards vertically.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.SectionCard

/**
 * 轻量水平条形图。
 *
 * 用 Compose primitives 拼出来（每行一个 Row：标签 + 条形 Box + 数量）。
 * 默认按数量降序，最多显示 [maxItems] 项。
 */
@Composable
fun KnowledgeDistributionCard(
    title: String,
    entries: List<Pair<String, Int>>,
    maxItems: Int = 8,
    footer: String? = null,
    onClick: ((String) -> Unit)? = null,
    sortDesc: Boolean = true,
) {
    // Returning before SectionCard means an empty list draws nothing at all, not even the title,
    // and it keeps maxOf below from running on an empty list.
    if (entries.isEmpty()) return
    // sortedByDescending is stable, so equal counts keep their input order; with sortDesc false
    // the caller's order stands and take keeps the first maxItems.
    val sorted = if (sortDesc) entries.sortedByDescending { it.second } else entries
    val items = sorted.take(maxItems)
    // Bars scale to the largest shown count, e.g. counts 10, 5, 2 fill 1.0, 0.5 and 0.2 of the
    // track; coerceAtLeast(1) keeps the divisor nonzero when every count is 0, leaving all bars
    // empty.
    val maxCount = items.maxOf { it.second }.coerceAtLeast(1)
    SectionCard(title = title) {
        items.forEach { (label, count) ->
            val rowMod =
                Modifier
                    .fillMaxWidth()
                    .let { base ->
                        if (onClick != null) {
                            // Clipping before clickable makes the press indication follow the
                            // rounded tag shape, and the padding added after it sits inside the
                            // clickable bounds, so the tap area includes it.
                            base
                                .clip(RoundedCornerShape(DoctorShape.tag))
                                .clickable { onClick(label) }
                        } else {
                            base
                        }
                    }
                    .padding(vertical = 4.dp)
            Row(
                modifier = rowMod,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A fixed 88dp width with one line and an ellipsis makes every bar track start at
                // the same x in every row.
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkSoft,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.width(88.dp),
                )
                // The track takes whatever width is left via weight, and the inner Box fills count
                // / maxCount of it.
                Box(
                    Modifier
                        .weight(1f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(DoctorPalette.jadeSoft),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth(count.toFloat() / maxCount)
                            .fillMaxHeight()
                            .background(DoctorPalette.jade),
                    )
                }
                // A fixed 44dp right-aligned count column keeps the track the same length in every
                // row regardless of digit count.
                Text(
                    count.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = DoctorPalette.inkFaint,
                    textAlign = TextAlign.End,
                    modifier = Modifier.width(44.dp),
                )
            }
        }
        if (footer != null) {
            // The spacer separates the footer from the last bar row.
            Spacer(Modifier.height(4.dp))
            Text(footer, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
        }
    }
}

/**
 * 把字符串 List → count distribution 的工具函数。
 * 空白字符串不计入。
 */
fun List<String>.toDistribution(): List<Pair<String, Int>> =
    asSequence().filter { it.isNotBlank() }
        .groupingBy { it }
        .eachCount()
        .toList()

/**
 * 上下排列的两张分布卡片。
 *
 * @param firstTitle  第一张卡片标题
 * @param first       List<Pair<key, count>>
 * @param secondTitle 第二张卡片标题
 * @param second      List<Pair<key, count>>
 */
@Composable
fun KnowledgeDistributionPair(
    firstTitle: String,
    first: List<Pair<String, Int>>,
    secondTitle: String,
    second: List<Pair<String, Int>>,
    maxItems: Int = 6,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Neither card gets a click handler or footer; an empty list makes that card draw nothing,
        // leaving only the other one in the Column.
        KnowledgeDistributionCard(firstTitle, first, maxItems)
        KnowledgeDistributionCard(secondTitle, second, maxItems)
    }
}
