/*
 * Builds the app's single Material 3 theme from DoctorPalette colours, a custom type scale and
 * rounded shapes, and hands all three to MaterialTheme in DoctorTheme. Composables placed inside
 * DoctorTheme read these values through MaterialTheme.colorScheme, typography and shapes, so they
 * must be called within it to get the brand values. Display and title styles use the platform
 * Serif family and the rest use the default family. Most styles request the "tnum" feature so
 * digits take equal widths and line up in columns. Colour roles, text styles and shape sizes that
 * are left out keep their Material 3 defaults, and hanVariantFamily is public but not used by the
 * typography here.
 */
package com.vellatra.doctor.core.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vellatra.doctor.R

/**
 * Brand colours map onto Material roles, and each container colour is a soft tint with its strong
 * base tone as the text colour, e.g. jade text on a jadeSoft primaryContainer; surfaceVariant
 * reuses jadeSoft.
 */
private val DoctorColorScheme = lightColorScheme(
    primary = DoctorPalette.jade,
    onPrimary = Color.White,
    primaryContainer = DoctorPalette.jadeSoft,
    onPrimaryContainer = DoctorPalette.jade,
    secondary = DoctorPalette.gold,
    onSecondary = Color.White,
    secondaryContainer = DoctorPalette.goldSoft,
    onSecondaryContainer = DoctorPalette.gold,
    background = DoctorPalette.paper,
    onBackground = DoctorPalette.ink,
    surface = DoctorPalette.card,
    onSurface = DoctorPalette.ink,
    surfaceVariant = DoctorPalette.jadeSoft,
    onSurfaceVariant = DoctorPalette.inkSoft,
    error = DoctorPalette.risk,
    onError = Color.White,
    outline = DoctorPalette.line,
)

/** 汉字字型变体字体族（han_variants）。 */
val hanVariantFamily = FontFamily(Font(R.font.han_variants))

/** 排版：品牌/标题角色使用 Serif，其余使用默认字体。 */
private val DoctorTypography = Typography(
    headlineSmall = TextStyle(fontSize = 23.sp, fontWeight = FontWeight.SemiBold, lineHeight = 31.sp, fontFeatureSettings = "tnum"),
    displaySmall = TextStyle(fontFamily = FontFamily.Serif, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.Serif, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, lineHeight = 27.sp, fontFeatureSettings = "tnum"),
    titleMedium = TextStyle(fontFamily = FontFamily.Serif, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp, fontFeatureSettings = "tnum"),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 15.sp, lineHeight = 23.sp, fontFeatureSettings = "tnum"),
    bodySmall = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
    labelLarge = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp, fontFeatureSettings = "tnum"),
    labelMedium = TextStyle(fontSize = 13.sp, lineHeight = 19.sp, fontFeatureSettings = "tnum"),
    labelSmall = TextStyle(fontSize = 13.sp, lineHeight = 19.sp, fontFeatureSettings = "tnum"),
)

/**
 * Corners grow 10, 14, 16 and 20 dp from extraSmall to large; extraLarge is not set, so it keeps
 * the library default.
 */
private val DoctorShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
)

@Composable
fun DoctorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),   // 默认跟随系统；当前始终使用浅色配色
    content: @Composable () -> Unit,
) {
    MaterialTheme(colorScheme = DoctorColorScheme, typography = DoctorTypography, shapes = DoctorShapes, content = content)
}
