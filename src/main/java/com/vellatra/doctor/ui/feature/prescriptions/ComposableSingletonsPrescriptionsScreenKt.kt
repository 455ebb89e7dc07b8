/*
 * Holds fixed composable lambdas for the prescriptions screen: lazy list items for a loading state
 * and two explanatory notes, plus button and title content for an export confirmation dialog. Each
 * is a val created once, so every read returns the same lambda instance.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.LoadingState

object ComposableSingletonsPrescriptionsScreenKt {
    /**
     * Shows a loading indicator reading "Syncing prescriptions…"; the LazyItemScope receiver lets
     * it be passed directly as a lazy list item.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit =
        { LoadingState("正在同步处方…") }

    /**
     * Faint caption stating that bulk export carries only list fields, for reconciliation and
     * printing, and that review remains per prescription with no bulk approval.
     */
    internal val exportNoteItem: @Composable LazyItemScope.() -> Unit =
        { Text(text = "批量导出仅含处方列表字段，用于对账与打印清单；审方仍须逐张完成，不提供批量通过。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint) }

    /**
     * Caption stating the doctor only reads review results made by pharmacists. Unlike the export
     * note, it fills the row width with 4dp side padding.
     */
    internal val reviewNoteItem: @Composable LazyItemScope.() -> Unit =
        { Text(text = "医师端只读审方结果；审方由药师在机构工作台完成，未审方通过不得调配。处方原文不可被药师改写。", modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint) }

    /**
     * The RowScope receiver matches Material3 button content slots.
     */
    internal val confirmExportButtonContent: @Composable RowScope.() -> Unit =
        { Text(text = "确认导出") }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit =
        { Text(text = "取消") }

    internal val exportDialogTitle: @Composable () -> Unit =
        { Text(text = "导出处方清单？") }
}
