package com.vellatra.doctor.core.design

import androidx.compose.ui.graphics.Color

/**
 * Background and foreground pair for one pill; private, so visible only in this file.
 */
private data class PillColors(val bg: Color, val fg: Color)
