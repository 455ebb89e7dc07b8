/*
 * Holds two parameterless composable icon slots, a search glyph and a close glyph, both tinted
 * DoctorPalette.inkFaint.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.DoctorPalette

/** 将 MateriaPane 的 composable lambda 提取为 object 持有的常量。 */
internal object MateriaPaneLambdas {
    /**
     * A null contentDescription marks the icon as decorative, so screen readers skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = DoctorPalette.inkFaint)
    }

    /**
     * Unlike searchIcon, this icon carries the spoken label "清空" for accessibility.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "清空", tint = DoctorPalette.inkFaint)
    }
}
