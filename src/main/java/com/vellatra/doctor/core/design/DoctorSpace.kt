/*
 * Fixed dp spacing scale in 4 dp steps; pageH aliases lg (16 dp).
 */
package com.vellatra.doctor.core.design

import androidx.compose.ui.unit.dp

/** 间距 4/8/12/16/20/24。 */
object DoctorSpace {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 20.dp
    val xxl = 24.dp

    val pageH = lg
}
