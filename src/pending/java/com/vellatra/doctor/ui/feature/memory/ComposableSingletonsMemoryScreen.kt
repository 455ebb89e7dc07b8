/*
 * Keeps two composable row-scope lambdas, each drawing one neutral StatusPill with a fixed label.
 */
package com.vellatra.doctor.ui.feature.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Both fields are var, so the held lambdas can be replaced at runtime.
 */
internal object ComposableSingletonsMemoryScreen {
    // 顶栏右侧的状态标签
    var lambda1: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "跨机构未接入",
            tone = PillTone.Neutral,
        )
    }

    // 分区卡片标题旁的排序标签
    var lambda2: @Composable RowScope.() -> Unit = {
        StatusPill(
            text = "按签署时间",
            tone = PillTone.Neutral,
        )
    }
}
