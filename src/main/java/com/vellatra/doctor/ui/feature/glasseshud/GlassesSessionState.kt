/*
 * Lists three session states for the glasses view; each pairs a display label with a palette color
 * used to show it.
 */
package com.vellatra.doctor.ui.feature.glasseshud

import androidx.compose.ui.graphics.Color
import com.vellatra.doctor.core.design.DoctorPalette

enum class GlassesSessionState(val label: String, val color: Color) {
    ATTACHED("模拟连接", DoctorPalette.jade),
    DEGRADED("通道降级", DoctorPalette.gold),
    DETACHED("已断开", DoctorPalette.risk),
}
