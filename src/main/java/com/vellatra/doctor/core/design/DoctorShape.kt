/*
 * Names corner radii by purpose, growing from controls to sheets.
 */
package com.vellatra.doctor.core.design

import androidx.compose.ui.unit.dp

/** 语义圆角：按用途区分的半径。 */
object DoctorShape {
    val chip = 10.dp
    val control = 14.dp
    val card = 16.dp
    val panel = 20.dp
    val sheet = 24.dp
    val tag = 100.dp
}
