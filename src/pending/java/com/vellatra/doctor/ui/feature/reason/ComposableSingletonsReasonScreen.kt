/*
 * Holds the reason screen's fixed Compose content: a gold "AI 不签字" pill, the texts "添加" and "取消",
 * and the text "新增临床假设". The first three need a RowScope receiver, but the last has none, so it
 * fits a slot that is not inside a row.
 */
package com.vellatra.doctor.ui.feature.reason

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

object `ComposableSingletons$ReasonScreenKt` {
    internal val `lambda$861396329`: @Composable RowScope.() -> Unit = {
        StatusPill("AI 不签字", PillTone.Gold)
    }

    internal val `lambda$1557548019`: @Composable RowScope.() -> Unit = {
        Text("添加")
    }

    internal val `lambda$2066326833`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$229402572`: @Composable () -> Unit = {
        Text("新增临床假设")
    }
}
