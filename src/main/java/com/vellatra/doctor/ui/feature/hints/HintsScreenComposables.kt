/*
 * Each lambda is built once, when the object is first used, so every caller that passes one gets
 * the same instance.
 */
package com.vellatra.doctor.ui.feature.hints

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

object HintsScreenComposables {
    /**
     * Shows the fixed label as a neutral-tone status pill; the RowScope receiver lets it fill a
     * row slot.
     */
    val statusPillLambda: @Composable RowScope.() -> Unit = {
        StatusPill("来自本次已采记录", PillTone.Neutral)
    }
    val cancelTextLambda: @Composable RowScope.() -> Unit =
        { Text("\u53d6\u6d88") }
    val pendingLabelLambda: @Composable () -> Unit =
        { Text("\u91c7\u7eb3\u4e3a\u5f85\u529e") }
    /**
     * Same text as cancelTextLambda, but a separate instance.
     */
    val cancelTextLambdaAlt: @Composable RowScope.() -> Unit =
        { Text("\u53d6\u6d88") }
    /**
     * Has no receiver, so it fits slots typed as a plain composable.
     */
    val supplementLabelLambda: @Composable () -> Unit =
        { Text("\u6309\u8bc1\u636e\u7f3a\u53e3\u53d1\u8d77\u8865\u91c7") }
}
