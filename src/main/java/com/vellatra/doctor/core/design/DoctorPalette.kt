/*
 * Holds the app's shared colour constants in one singleton, so components refer to roles such as
 * ink, jade or inkWashStrong instead of raw colour literals.
 */
package com.vellatra.doctor.core.design

import androidx.compose.ui.graphics.Color

/** 语义色板：按“墨/纸/玉/金/朱”等角色命名的颜色。 */
object DoctorPalette {
    val ink = Color(0xFF191B17)
    val inkSoft = Color(0xFF5E6259)
    val inkFaint = Color(0xFF8E9187)
    val paper = Color(0xFFF3EEE4)
    val paperWarm = Color(0xFFFAF6ED)
    val card = Color(0xFFFFFCF6)

    val jade = Color(0xFF123A31)
    val jadeMid = Color(0xFF2A5A4B)
    val jadeSoft = Color(0x14123A31)

    val gold = Color(0xFF8A6127)
    val goldAccent = Color(0xFFA87830)
    val goldSoft = Color(0xFFF1E7D3)

    val risk = Color(0xFFB2674B)
    val riskSoft = Color(0xFFF7E8E1)

    val info = Color(0xFF526A74)
    val infoSoft = Color(0xFFE9EEF0)

    /**
     * Each value is an ARGB Long whose top byte is alpha. line and the inkWash entries reuse ink's
     * colour at low opacity, so they act as translucent tints over what lies beneath.
     */
    val line = Color(0x0E191B17)
    val inkWashSoft = Color(0x0F191B17)
    val inkWash = Color(0x07191B17)
    val inkWashMid = Color(0x1F191B17)
    val inkWashStrong = Color(0x0A191B17)
    val inkWashRail = Color(0x14191B17)
    val heroDeep = Color(0xFF0B2A23)

    /**
     * The onDark entries share one light colour at different alphas, for text and fills drawn over
     * dark surfaces.
     */
    val onDark = Color(0xB3F8F2E7)
    val onDarkSoft = Color(0x99F8F2E7)
    val onDarkFaint = Color(0x80F8F2E7)
    val onDarkGhost = Color(0x55F8F2E7)
    val goldOnDark = Color(0xFFE6D4B4)
    val jadeOnDark = Color(0xFF8FD3B6)
    val onDarkVeil = Color(0x1AF8F2E7)
    val onDarkWash = Color(0x1FF8F2E7)
    val onDarkMuted = Color(0x66F8F2E7)
    val onDarkStrong = Color(0xCCF8F2E7)
    val onDarkDisc = Color(0x33F8F2E7)

    /**
     * Both graph colours are jade made translucent.
     */
    val graphLine = Color(0x33123A31)
    val graphHalo = Color(0x22123A31)

    /**
     * Roles read by screens beyond the core set: stronger and muted ink, warm paper shades, the
     * seal red (朱), and the state colours for warnings, success, live sessions and highlights.
     */
    val inkStrong = Color(0xFF0E100D)
    val inkMuted = Color(0xFF74786F)
    val paperDeep = Color(0xFFE8E0D0)
    val panel = Color(0xFFECE5D7)
    val borderSoft = Color(0x14191B17)
    val cream10 = Color(0x1AF1E7D3)
    val accent = Color(0xFFA87830)
    val goldInk = Color(0xFF6B4A1B)
    val seal = Color(0xFFB0362B)
    val liveSoft = Color(0xFFF6E4DF)
    val warning = Color(0xFFC08A2E)
    val warningText = Color(0xFF8A6127)
    val success = Color(0xFF3F8A6B)
    val successText = Color(0xFF1F5E47)
    val orange = Color(0xFFC8742F)
    val cyan = Color(0xFF3A8A9A)
    val cyanSoft = Color(0xFFE3F1F3)
}
