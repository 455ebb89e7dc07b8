/*
 * Holds reusable composable slot lambdas for the patient list screen. They cover a loading row and
 * an access hint for lazy list items, the search field's placeholder and icon, and the labels for
 * the confirm and cancel buttons.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.LoadingState

internal val loadingItemContent: @Composable LazyItemScope.() -> Unit = {
    LoadingState("正在同步患者…")
}

internal val searchFieldPlaceholder: @Composable () -> Unit = {
    Text("搜索姓名 / 就诊号 / 主诉", style = MaterialTheme.typography.bodySmall)
}

/**
 * The null content description means accessibility services do not announce this icon.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = DoctorPalette.inkFaint)
}

/**
 * States that apprentices may not view unassigned cases and that teaching copies are kept apart
 * from clinical originals. It is typed on LazyItemScope so it can be placed as a list item.
 */
internal val unassignedHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "学徒不得查看未分配病例；教学副本与临床原件分离。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}

internal val confirmButtonText: @Composable RowScope.() -> Unit = {
    Text("确认执行")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
}
