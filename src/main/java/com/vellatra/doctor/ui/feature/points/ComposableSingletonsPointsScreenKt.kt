package com.vellatra.doctor.ui.feature.points

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable content created once and reused on every call.
 */
internal object ComposableSingletonsPointsScreenKt {
    // Label content of the cancel text button.
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }
}
