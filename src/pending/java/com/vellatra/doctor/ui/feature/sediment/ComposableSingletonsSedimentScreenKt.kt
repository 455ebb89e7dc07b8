/*
 * Holds fixed composable content for the sediment screen as shared values, each created once and
 * reused wherever a card needs it. Four are row-scoped status pills for card headers. One is a
 * column-scoped block of explanatory text. None of them captures outside state, so their output
 * never changes with the screen's data.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.vellatra.doctor.ui.feature.sediment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Shared, capture-free section card contents used by the sediment screen.
 */
object ComposableSingletonsSedimentScreenKt {
    internal val lambda1117643613: @Composable RowScope.() -> Unit = {
        StatusPill("未接入", PillTone.Neutral)
    }
    internal val lambdaNeg303986986: @Composable RowScope.() -> Unit = {
        StatusPill("仅已签 · 只追加", PillTone.Neutral)
    }
    /**
     * Draws two lines of small label text. The first uses the softer ink colour and the second the
     * fainter one, so the note about corrections reads as secondary to the statement above it.
     */
    internal val lambdaNeg1615881452: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "签署时的标准快照未接入服务端；本机不生成标准版本号。已签正文与更正版本仍可追溯。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = "标准升级不静默改写已签正文；个案更正必出新版本。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    /**
     * This pill and the next use the gold tone, unlike the neutral pills above, to mark states
     * that still need a person to act.
     */
    internal val lambdaNeg987947692: @Composable RowScope.() -> Unit = {
        StatusPill("待人工复核", PillTone.Gold)
    }
    internal val lambda1501516309: @Composable RowScope.() -> Unit = {
        StatusPill("需教学授权", PillTone.Gold)
    }
}
