/*
 * Shared building blocks drawn by every screen: pills, cards and sections, tiles, avatars, the
 * dark hero band, brand marks, icons, the visit stepper and the thin progress bar. Colours come
 * from DoctorPalette and the tone pairs in PillColors.kt; radii from DoctorShape.
 */
package com.vellatra.doctor.core.design

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellatra.doctor.R

/**
 * 状态徽章：文字 + 语义色调。[variant] 为 null 时按实底绘制；Outline 只描边，Dot 在文字前加圆点。
 */
@Composable
fun StatusPill(text: String, tone: PillTone, variant: PillVariant? = null) {
    val shape = RoundedCornerShape(DoctorShape.tag)
    val surface = when (variant) {
        PillVariant.Outline -> Modifier.border(1.dp, tone.fg.copy(alpha = 0.4f), shape)
        PillVariant.Dot -> Modifier
        else -> Modifier.background(tone.bg)
    }
    Row(
        Modifier.clip(shape).then(surface).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (variant == PillVariant.Dot) {
            Box(Modifier.size(6.dp).clip(CircleShape).background(tone.fg))
            Spacer(Modifier.width(5.dp))
        }
        Text(text, color = tone.fg, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 简单徽章（与 [StatusPill] 同样式）。 */
@Composable
fun Pill(text: String, tone: PillTone) = StatusPill(text, tone)

/** 分类标签：中性描边小徽章。 */
@Composable
fun TagPill(text: String) = StatusPill(text, PillTone.Neutral, PillVariant.Outline)

/**
 * 内容卡片：可选标题行（[leading] + 标题 + [trailing]）、标题下的导语 [lead]，再接正文。
 * [accent] 非空时在左缘画一条色带。
 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    lead: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = null,
    accent: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(DoctorShape.card)
    // The card's own fill comes before the caller's modifier, so a caller's background or click
    // ripple is drawn on top of it and inside the rounded clip.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DoctorPalette.card)
            .border(1.dp, DoctorPalette.line, shape)
            .then(if (accent != null) Modifier.drawBehind { drawRect(accent, size = Size(4.dp.toPx(), size.height)) } else Modifier)
            .then(modifier)
            .padding(DoctorSpace.lg),
        verticalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
    ) {
        if (title != null || trailing != null || leading != null) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading?.invoke()
                Text(
                    title.orEmpty(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    color = DoctorPalette.ink,
                )
                trailing?.invoke(this)
            }
        }
        lead?.invoke()
        content()
    }
}

/** 分组：组标题（可带 [trailing]）在卡片外，组内容在卡片内。 */
@Composable
fun SectionGroup(
    title: String,
    trailing: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DoctorSpace.sm)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = DoctorSpace.xs),
            horizontalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge, color = DoctorPalette.inkSoft)
            trailing?.invoke(this)
        }
        SectionCard(content = content)
    }
}

/** 带标题的小节（卡片样式）。 */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) = SectionCard(title = title, content = content)

/** 可折叠小节：默认收起，点击标题行展开。 */
@Composable
fun CollapsibleSection(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    var open by rememberSaveable { mutableStateOf(false) }
    SectionCard {
        Row(
            Modifier.fillMaxWidth().clickable { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink)
                Text(subtitle, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
            }
            Icon(
                if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (open) "收起" else "展开",
                tint = DoctorPalette.inkFaint,
            )
        }
        if (open) content()
    }
}

/** 可折叠说明文字：默认两行，点击展开全文。 */
@Composable
fun CollapsibleText(summary: String, color: Color = DoctorPalette.inkFaint) {
    var open by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().clickable { open = !open }) {
        Text(
            summary,
            style = MaterialTheme.typography.labelSmall,
            color = color,
            maxLines = if (open) Int.MAX_VALUE else 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(if (open) "收起" else "展开", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.jade)
    }
}

/** 键值行：左侧键名，右侧取值。 */
@Composable
fun KeyValue(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        Text(key, Modifier.width(88.dp), style = MaterialTheme.typography.labelMedium, color = DoctorPalette.inkFaint)
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
    }
}

/**
 * 数字磁贴：大号数值 + 标签。[dark] 用于深色 [HeroBand] 之上；[highlighted] 以色调描边突出。
 */
@Composable
fun StatTile(
    value: String,
    label: String,
    modifier: Modifier = Modifier,
    tone: PillTone = PillTone.Neutral,
    dark: Boolean = false,
    highlighted: Boolean = false,
) {
    val shape = RoundedCornerShape(DoctorShape.control)
    Column(
        modifier
            .clip(shape)
            .background(if (dark) DoctorPalette.onDarkVeil else DoctorPalette.card)
            .border(1.dp, if (highlighted) tone.fg else if (dark) DoctorPalette.onDarkVeil else DoctorPalette.line, shape)
            .padding(horizontal = DoctorSpace.md, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            value,
            style = MaterialTheme.typography.headlineSmall,
            color = if (dark) Color.White else if (tone == PillTone.Neutral) DoctorPalette.ink else tone.fg,
            maxLines = 1,
        )
        Text(label, style = MaterialTheme.typography.labelSmall, color = if (dark) DoctorPalette.onDarkSoft else DoctorPalette.inkFaint, maxLines = 1)
    }
}

/** 图标徽记：色调底的圆角方块中放一个图标，边长 [size] dp。 */
@Composable
fun IconBadge(icon: ImageVector, tone: PillTone, size: Int) {
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(DoctorShape.chip)).background(tone.bg),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size((size * 0.55f).dp), tint = tone.fg)
    }
}

/** 头像：取姓名首字，直径 [size] dp。 */
@Composable
fun Avatar(name: String, size: Int) {
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(DoctorPalette.jadeSoft),
        contentAlignment = Alignment.Center,
    ) {
        Text(name.take(1), color = DoctorPalette.jade, fontWeight = FontWeight.SemiBold, fontSize = (size * 0.42f).sp)
    }
}

/** 深色主视觉带：玉色渐变底，内容用浅色文字。 */
@Composable
fun HeroBand(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DoctorShape.panel))
            .background(Brush.linearGradient(listOf(DoctorPalette.jade, DoctorPalette.heroDeep)))
            .padding(DoctorSpace.lg),
        verticalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
        content = content,
    )
}

/** 细进度条，[progress] 取 0..1。 */
@Composable
fun ThinProgress(progress: Float) {
    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(DoctorShape.tag)),
        color = DoctorPalette.jade,
        trackColor = DoctorPalette.inkWashMid,
    )
}

/** 品牌标识（logo_mark），边长 [size] dp。 */
@Composable
fun BrandLogo(size: Int) {
    Image(painterResource(R.drawable.logo_mark), contentDescription = "Vellatra", modifier = Modifier.size(size.dp))
}

/** 顶栏用的小号品牌标识。 */
@Composable
fun DoctorBrand() = BrandLogo(24)

/** 说明图标小片。 */
@Composable
fun InfoIconChip() {
    Box(
        Modifier.size(24.dp).clip(CircleShape).background(DoctorPalette.infoSoft),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = "说明", modifier = Modifier.size(14.dp), tint = DoctorPalette.info)
    }
}

/** Material 图标名 → 图标；只收录页面用到的名字。 */
private val materialIcons: Map<String, ImageVector> = mapOf("hub" to Icons.Filled.Hub)

/** 按名称绘制 Material 图标；未收录的名字不绘制。 */
@Composable
fun MaterialIcon(name: String, tint: Color) {
    materialIcons[name]?.let { Icon(it, contentDescription = null, tint = tint) }
}

/** 就诊步骤：诊前 → 诊中 → 诊后，[step] 从 1 起，标出当前步。 */
@Composable
fun VisitStepper(step: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        listOf("诊前", "诊中", "诊后").forEachIndexed { i, label ->
            val n = i + 1
            StatusPill(
                "$n $label",
                if (n <= step) PillTone.Jade else PillTone.Neutral,
                if (n == step) null else PillVariant.Outline,
            )
        }
    }
}
