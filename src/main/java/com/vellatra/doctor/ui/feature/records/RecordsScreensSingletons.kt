/*
 * Fixed composable lambdas for the records screens, each a top-level val built once: lazy-list
 * items, a neutral pill, row labels for an export confirmation, and its prompt text.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.LoadingState
import com.vellatra.doctor.core.design.StatusPill

// Composable lambda singletons used by the records screens.
internal val loadingItemLambda: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit =
    { LoadingState("正在同步医案…") }

internal val statsNotePillLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("统计口径见说明", com.vellatra.doctor.core.design.PillTone.Neutral) }

/**
 * Styled labelSmall in DoctorPalette.inkFaint and shaped as a lazy-list item, so it drops straight
 * into a LazyColumn item call.
 */
internal val signedVersionNoteLambda: @Composable androidx.compose.foundation.lazy.LazyItemScope.() -> Unit = {
    Text(
        text = "已签署版本为只读；更正须新建版本并重新签署，原版本保留可追溯。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}

/**
 * The RowScope receiver fits a Material3 button's content slot; it pairs with cancelLabelLambda
 * below.
 */
internal val confirmExportLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { Text("确认导出") }

internal val cancelLabelLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { Text("取消") }

/**
 * Takes no receiver scope, unlike the others, so it fits any plain composable slot.
 */
internal val exportPromptTextLambda: @Composable () -> Unit =
    { Text("导出医案清单？") }
