/*
 * Holds one prebuilt composable lambda that draws a neutral status pill. It needs a RowScope
 * receiver, so it can only be invoked inside a Row.
 */
package com.vellatra.doctor.ui.feature.complete

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsCompleteScreen {
    @JvmField
    val fromThisRecordPill: @Composable RowScope.() -> Unit = { ->
        StatusPill(
            text = "数据来自本次记录",
            tone = PillTone.Neutral,
        )
    }
}
