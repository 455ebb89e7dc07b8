/*
 * Holds the app's shared colour constants in one singleton, so components refer to roles such as
 * Ink, Jade or InkWashStrong instead of raw colour literals.
 */
package com.vellatra.doctor.core.design

import androidx.compose.ui.graphics.Color

/** 语义色板：按“墨/纸/玉/金/朱”等角色命名的颜色。 */
object DoctorPalette {
    val Ink = Color(0xFF191B17)
    val InkSoft = Color(0xFF5E6259)
    val InkFaint = Color(0xFF8E9187)
    val Paper = Color(0xFFF3EEE4)
    val PaperWarm = Color(0xFFFAF6ED)
    val Card = Color(0xFFFFFCF6)

    val Jade = Color(0xFF123A31)
    val JadeMid = Color(0xFF2A5A4B)
    val JadeSoft = Color(0x14123A31)

    val Gold = Color(0xFF8A6127)
    val GoldAccent = Color(0xFFA87830)
    val GoldSoft = Color(0xFFF1E7D3)

    val Risk = Color(0xFFB2674B)
    val RiskSoft = Color(0xFFF7E8E1)

    val Info = Color(0xFF526A74)
    val InfoSoft = Color(0xFFE9EEF0)

    /**
     * Each value is an ARGB Long whose top byte is alpha. Line and the InkWash entries reuse Ink's
     * colour at low opacity, so they act as translucent tints over what lies beneath.
     */
    val Line = Color(0x0E191B17)
    val InkWashSoft = Color(0x0F191B17)
    val InkWash = Color(0x07191B17)
    val InkWashMid = Color(0x1F191B17)
    val InkWashStrong = Color(0x0A191B17)
    val InkWashRail = Color(0x14191B17)
    val HeroDeep = Color(0xFF0B2A23)

    /**
     * The OnDark entries share one light colour at different alphas, for text and fills drawn over
     * dark surfaces.
     */
    val OnDark = Color(0xB3F8F2E7)
    val OnDarkSoft = Color(0x99F8F2E7)
    val OnDarkFaint = Color(0x80F8F2E7)
    val OnDarkGhost = Color(0x55F8F2E7)
    val GoldOnDark = Color(0xFFE6D4B4)
    val JadeOnDark = Color(0xFF8FD3B6)
    val OnDarkVeil = Color(0x1AF8F2E7)
    val OnDarkWash = Color(0x1FF8F2E7)
    val OnDarkMuted = Color(0x66F8F2E7)
    val OnDarkStrong = Color(0xCCF8F2E7)
    val OnDarkDisc = Color(0x33F8F2E7)

    /**
     * Both graph colours are Jade made translucent.
     */
    val GraphLine = Color(0x33123A31)
    val GraphHalo = Color(0x22123A31)
}
