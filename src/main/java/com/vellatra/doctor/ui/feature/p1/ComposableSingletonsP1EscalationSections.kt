/*
 * Top-level composable lambdas hold fixed Chinese text for dialog buttons, required-field labels,
 * neutral status pills and a caption. Lambdas with a RowScope receiver suit row-based content
 * slots such as button content, plain ones suit label slots, and the ColumnScope one suits a
 * column. Being top-level values, each lambda is built once and reused on every recomposition.
 */
package com.vellatra.doctor.ui.feature.p1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * The A, B and C confirm/cancel pairs render identical text but stay separate values.
 */
val confirmLabelA: @Composable RowScope.() -> Unit = {
    Text("确认")
}

val cancelLabelA: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * Shows "reason (required)"; nothing here enforces the requirement.
 */
val reasonLabel: @Composable () -> Unit = {
    Text("原因（必填）")
}

val confirmLabelB: @Composable RowScope.() -> Unit = {
    Text("确认")
}

val cancelLabelB: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val dispositionLabel: @Composable () -> Unit = {
    Text("处置说明（必填）")
}

val confirmLabelC: @Composable RowScope.() -> Unit = {
    Text("确认")
}

val cancelLabelC: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val dispositionLabelC: @Composable () -> Unit = {
    Text("处置说明（必填）")
}

/**
 * Reads "acknowledge and record the strategy".
 */
val acknowledgeLabel: @Composable RowScope.() -> Unit = {
    Text("确认知悉并记录策略")
}

val cancelLabelD: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * Both pills use PillTone.Neutral.
 */
val unrelatedPill: @Composable RowScope.() -> Unit = {
    StatusPill("与销售额无关", PillTone.Neutral)
}

val notConnectedPill: @Composable RowScope.() -> Unit = {
    StatusPill("未接入", PillTone.Neutral)
}

/**
 * Faint, small caption saying AI draft generation isn't connected, so no invented AI-versus-doctor
 * comparison appears.
 */
val aiDraftNote: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "AI 草稿生成尚未接入；本页不展示虚构的 AI 原文与医师改定对照。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.bodySmall,
    )
}
