/*
 * Banners, notices and the page states a list or screen shows instead of content: empty, error,
 * no permission and loading.
 */
package com.vellatra.doctor.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** 信息横幅：色调底 + 图标 + 文字。 */
@Composable
fun InfoBanner(text: String, tone: PillTone = PillTone.Info) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DoctorShape.control))
            .background(tone.bg)
            .padding(horizontal = DoctorSpace.md, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.Info, contentDescription = null, modifier = Modifier.padding(top = 2.dp).size(16.dp), tint = tone.fg)
        Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.ink)
    }
}

/** 离线横幅（金色）。 */
@Composable
fun OfflineBanner(text: String) = InfoBanner(text, PillTone.Gold)

/** 边界说明：在给定底色上显示一段说明。 */
@Composable
fun BoundaryNotice(message: String, background: Color = DoctorPalette.jadeSoft) {
    Text(
        message,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DoctorShape.control))
            .background(background)
            .padding(horizontal = DoctorSpace.md, vertical = 10.dp),
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkSoft,
    )
}

/** 提示条：按 [tone] 着色的一段说明。 */
@Composable
fun DoctorNotice(text: String, tone: NoticeTone) {
    val (bg, fg) = when (tone) {
        NoticeTone.Gold -> DoctorPalette.goldSoft to DoctorPalette.goldInk
    }
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DoctorShape.control))
            .background(bg)
            .padding(horizontal = DoctorSpace.md, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = fg,
    )
}

/** 列表内的一行空提示。 */
@Composable
fun EmptyTip(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = DoctorSpace.lg),
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkFaint,
        textAlign = TextAlign.Center,
    )
}

/** 居中的图标 + 标题 + 说明，外加可选的一个动作按钮。 */
@Composable
private fun CenteredState(
    icon: ImageVector?,
    tone: PillTone,
    title: String?,
    message: String?,
    actionLabel: String?,
    onAction: (() -> Unit)?,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = DoctorSpace.xxl, horizontal = DoctorSpace.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DoctorSpace.sm),
    ) {
        if (icon != null) IconBadge(icon, tone, 44)
        if (title != null) Text(title, style = MaterialTheme.typography.titleMedium, color = DoctorPalette.ink, textAlign = TextAlign.Center)
        if (message != null) Text(message, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) GhostButton(actionLabel, onClick = onAction)
    }
}

/** 空状态：[actionLabel] 与 [onAction] 都给出时显示按钮。 */
@Composable
fun EmptyState(
    icon: ImageVector? = null,
    title: String,
    message: String? = null,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) = CenteredState(icon, PillTone.Neutral, title, message, actionLabel, onAction)

/** 错误状态：错误说明与「重试」。 */
@Composable
fun ErrorState(title: String? = null, message: String, onRetry: () -> Unit) =
    CenteredState(Icons.Outlined.ErrorOutline, PillTone.Risk, title, message, "重试", onRetry)

/** 无权限状态。 */
@Composable
fun NoPermissionState(title: String? = null, message: String) =
    CenteredState(Icons.Outlined.Lock, PillTone.Gold, title, message, null, null)

/** 加载中：转圈 + 一行文字。 */
@Composable
fun LoadingState(text: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = DoctorSpace.lg),
        horizontalArrangement = Arrangement.spacedBy(DoctorSpace.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), color = DoctorPalette.jade, strokeWidth = 2.dp)
        Text(text, style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkFaint)
    }
}

/** 加载中：居中转圈。 */
@Composable
fun DoctorLoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(vertical = DoctorSpace.lg), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = DoctorPalette.jade, strokeWidth = 2.5.dp)
    }
}

/** 加载中：三条占位卡片。 */
@Composable
fun LoadingShadowList() {
    Column(verticalArrangement = Arrangement.spacedBy(DoctorSpace.md)) {
        repeat(3) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .clip(RoundedCornerShape(DoctorShape.card))
                    .background(DoctorPalette.inkWashSoft),
            )
        }
    }
}
