/*
 * Holds fixed composable content for the spaces screen as shared values, each created once. Four
 * are row-scoped status pills for the top bar and card headers. One is a column-scoped bulleted
 * list of the isolation and authorization rules for each space. None captures outside state, so
 * every use renders identical output.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.vellatra.doctor.ui.feature.spaces

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Shared, capture-free top bar and section card contents used by the spaces screen.
 */
object ComposableSingletonsSpacesScreenKt {
    internal val lambda1133509973: @Composable RowScope.() -> Unit = {
        StatusPill("三空间隔离", PillTone.Gold)
    }
    /**
     * Has the same text and tone as lambda1133509973 but is a separate value, so editing one
     * leaves the other unchanged.
     */
    internal val lambdaNeg2033131755: @Composable RowScope.() -> Unit = {
        StatusPill("三空间隔离", PillTone.Gold)
    }
    internal val lambdaNeg1811107837: @Composable RowScope.() -> Unit = {
        StatusPill("需人工复核", PillTone.Neutral)
    }
    internal val lambda89628890: @Composable RowScope.() -> Unit = {
        StatusPill("默认仅本人", PillTone.Gold)
    }
    /**
     * Walks a fixed list of four rule strings and draws each one as its own line. Adding a rule
     * only means adding a string here, and the list is rebuilt on every recomposition because
     * listOf runs inside the lambda.
     */
    internal val lambda1313119719: @Composable ColumnScope.() -> Unit = {
        for (item in listOf(
            "私人经验：仅本人，默认不进入教学、科研或模型训练",
            "师承教学：脱敏副本 + 人工复核 + 授权范围",
            "学术科研：单独同意 + 立项审批 + 去标识",
            "所有授权与撤销均写入审计，不可篡改",
        )) {
            // Each rule gets a bullet prefix and uses small body text in the softer ink colour.
            Text(
                text = "· " + item,
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
