/*
 * Resolves each PillTone to a soft background and a strong text colour from DoctorPalette. bg and
 * fg each call colors() again, so reading both evaluates the when twice.
 */
package com.vellatra.doctor.core.design

import androidx.compose.ui.graphics.Color

private data class PillColors(val bg: Color, val fg: Color)

/** 色调 → 徽章底色与字色。 */
private fun PillTone.colors(): PillColors = when (this) {
    PillTone.Jade -> PillColors(DoctorPalette.jadeSoft, DoctorPalette.jade)
    PillTone.Gold -> PillColors(DoctorPalette.goldSoft, DoctorPalette.gold)
    PillTone.Risk -> PillColors(DoctorPalette.riskSoft, DoctorPalette.risk)
    PillTone.Info -> PillColors(DoctorPalette.infoSoft, DoctorPalette.info)
    /**
     * Neutral pairs a wash tint with inkSoft text instead of two shades of one hue.
     */
    PillTone.Neutral -> PillColors(DoctorPalette.inkWashSoft, DoctorPalette.inkSoft)
}

/** The pair stays private; other files read its two halves through these. */
internal val PillTone.bg: Color get() = colors().bg
internal val PillTone.fg: Color get() = colors().fg
