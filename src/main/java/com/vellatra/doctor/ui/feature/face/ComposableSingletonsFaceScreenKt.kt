/*
 * Holds fixed Compose content for the face screen as top-level lambda values, so callers can pass
 * them as slot content without building new lambdas. Two take a RowScope receiver and show a
 * neutral status pill. Two take a ColumnScope receiver and emit stacked text. None reads state or
 * parameters, so each renders the same content every time.
 */
package com.vellatra.doctor.ui.feature.face

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * The RowScope receiver means this can only be invoked inside a row slot; it emits one neutral
 * pill saying the camera is not connected.
 */
internal val cameraNotConnectedPill: @Composable RowScope.() -> Unit = {
    StatusPill("相机未接入", PillTone.Neutral)
}

internal val threeViewsPill: @Composable RowScope.() -> Unit = {
    StatusPill("三视角", PillTone.Neutral)
}

/**
 * Emits one row for each label and hint pair, in list order (front, left 45°, right 45°), then a
 * closing note on photo conditions; adding a pair adds a row.
 */
internal val shootingGuide: @Composable ColumnScope.() -> Unit = {
    // 拍摄角度指引 —— 三视角位置提示（正面 / 左 45° / 右 45°）。
    listOf(
        "正面" to "平视镜头，面部居中，避免阴影",
        "左侧 45°" to "侧脸至耳前，暴露颧部",
        "右侧 45°" to "与左侧同距离、同光照",
    ).forEach { (label, hint) ->
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 视角缩略占位
            Box(
                Modifier
                    .size(width = 64.dp, height = 32.dp)
                    .background(DoctorPalette.inkWash),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = DoctorPalette.inkSoft, style = MaterialTheme.typography.labelSmall)
            }
            Spacer(Modifier.size(8.dp))
            Text(hint, color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }

    Spacer(Modifier.height(4.dp))
    Text(
        "自然光、不化妆、不遮挡；接入相机后照片仅授权医师可见，原件加密存储待接入。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * Two texts, 4 dp apart, state that the face recognition model is not connected and that
 * conclusions must be recorded by the physician.
 */
internal val modelNotConnectedNotice: @Composable ColumnScope.() -> Unit = {
    Text(
        "面象识别模型未接入，本页不输出面色、光泽与部位判断。",
        color = DoctorPalette.inkSoft,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "面象结论须由医师在四诊中记录；不得引用本页作为辨证依据。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.labelSmall,
    )
}
