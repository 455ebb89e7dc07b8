/*
 * Holds fixed composable item contents for the to-do center's lazy list: a quiet-hours rule notice
 * and three section slots. Each is a single val on this object, so every use passes the same
 * lambda instance instead of building a new one.
 */
package com.vellatra.doctor.ui.feature.todo

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.ui.feature.p1.CriticalFlagSection
import com.vellatra.doctor.ui.feature.p1.LostContactSection
import com.vellatra.doctor.ui.feature.p1.RefillTodoSection

internal object ComposableSingletonsTodoCenterScreenKt {
    // 免打扰时段规则说明文字
    internal val quietHoursNoticeItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "规则：22:00–07:00 非紧急事项不推送；红旗仍会提醒。推送通道未接入。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Passes the literal true as the section's only argument, so every placement of this item gets
     * the same setting.
     */
    internal val criticalFlagItem: @Composable LazyItemScope.() -> Unit = {
        CriticalFlagSection(true)
    }

    internal val lostContactItem: @Composable LazyItemScope.() -> Unit = {
        LostContactSection()
    }

    /**
     * Reads the Context from the composition at the point where the item is composed.
     */
    internal val refillTodoItem: @Composable LazyItemScope.() -> Unit = {
        RefillTodoSection(LocalContext.current)
    }
}
