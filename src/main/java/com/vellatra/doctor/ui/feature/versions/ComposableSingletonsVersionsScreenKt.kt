/*
 * Keeps fixed composable content for the versions screen as lambdas built once, so every use
 * shares the same instances; three draw status pills inside a row and one draws a two-line note
 * inside a column.
 */
package com.vellatra.doctor.ui.feature.versions

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/** Fixed composable content shown in the section cards of the versions screen. */
internal object ComposableSingletonsVersionsScreenKt {
    val readOnlyPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            "只读",
            PillTone.Gold
        )
    }
    val notConnectedPill: @Composable RowScope.() -> Unit = {
        StatusPill(
            "未接入",
            PillTone.Neutral
        )
    }
    /**
     * Typography is read from the current theme on each composition; the body line uses the softer
     * ink and the smaller label line the fainter ink, placing the rule beneath the statement.
     */
    val standardSnapshotNote: @Composable ColumnScope.() -> Unit = {
        val bodySmall = MaterialTheme.typography.bodySmall
        Text(
            "签署时的标准快照未接入服务端；本机不展示虚构的标准版本号。",
            color = DoctorPalette.inkSoft,
            style = bodySmall
        )
        val labelSmall = MaterialTheme.typography.labelSmall
        Text(
            "更正只升个案版本；标准号以签署当时快照为准，禁止静默改写。",
            color = DoctorPalette.inkFaint,
            style = labelSmall
        )
    }
    val notOverridablePill: @Composable RowScope.() -> Unit = {
        StatusPill(
            "不可覆盖",
            PillTone.Jade
        )
    }
}
