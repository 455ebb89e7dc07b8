/*
 * Keeps the instrument screen's fixed pills, button texts, dialog title and note label as shared
 * Compose lambdas created once with the object. Pills render StatusPill in Neutral or Gold tone.
 * Pills and button texts take a RowScope receiver so they fit row-based content slots.
 */
package com.vellatra.doctor.ui.feature.instrument

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

@Suppress("ktlint")
internal object ComposableSingletonsInstrumentScreen {
    @JvmField
    val fiveRingsPill: @Composable RowScope.() -> Unit = { StatusPill(text = "采集→理解→方案→追踪→沉淀", tone = PillTone.Neutral) }

    /**
     * Same text as threeLayersPillCopy but a separate field, so editing one leaves the other
     * unchanged.
     */
    @JvmField
    val threeLayersPill: @Composable RowScope.() -> Unit = { StatusPill(text = "总神 → 轴神 → 藏神", tone = PillTone.Neutral) }

    /**
     * The confirm and cancel texts take a RowScope receiver, which matches a button's content
     * slot.
     */
    @JvmField
    val confirmButtonText: @Composable RowScope.() -> Unit = { Text(text = "确认") }

    @JvmField
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(text = "取消") }

    /**
     * The dialog title and note label take no receiver, so they fit slots that expect a plain
     * composable.
     */
    @JvmField
    val reviewDialogTitle: @Composable () -> Unit = { Text(text = "确认假设状态") }

    @JvmField
    val reviewNoteLabel: @Composable () -> Unit = { Text(text = "复核意见（可选）") }

    /**
     * Only this pill and the local-fallback pill use the Gold tone; the others are Neutral.
     */
    @JvmField
    val oneThingOnlyPill: @Composable RowScope.() -> Unit = { StatusPill(text = "只做一件事", tone = PillTone.Gold) }

    @JvmField
    val localFallbackPill: @Composable RowScope.() -> Unit = { StatusPill(text = "本地兜底", tone = PillTone.Gold) }

    @JvmField
    val threeLayersPillCopy: @Composable RowScope.() -> Unit = { StatusPill(text = "总神 → 轴神 → 藏神", tone = PillTone.Neutral) }

    @JvmField
    val serverAuthoritativePill: @Composable RowScope.() -> Unit = { StatusPill(text = "以服务端为准", tone = PillTone.Neutral) }
}
