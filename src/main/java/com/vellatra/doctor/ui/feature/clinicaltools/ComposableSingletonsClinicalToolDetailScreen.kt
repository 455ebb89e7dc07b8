/*
 * Supplies three fixed list-item lambdas for the clinical tool detail screen: one loading row and
 * two empty-search rows. Each is created once and can be invoked only inside a LazyItemScope.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.LoadingState

/** Composable lambdas shared by the clinical tool detail screen. */
internal object ComposableSingletonsClinicalToolDetailScreen {
  internal val loadingCompatibilityRules: @Composable (LazyItemScope.() -> Unit) = {
    LoadingState("正在读取公版配伍规则…")
  }

  /**
   * Shown when a herb search yields nothing; suggests entering a single herb name.
   */
  internal val noMatchingHerbs: @Composable (LazyItemScope.() -> Unit) = {
    EmptyState(title = "没有匹配的药味", message = "可尝试输入单味药名。", icon = Icons.Outlined.SearchOff)
  }

  /**
   * General no-result row; suggests a shorter keyword or clearing the search.
   */
  internal val noMatchingEntries: @Composable (LazyItemScope.() -> Unit) = {
    EmptyState(title = "没有匹配的条目", message = "可缩短关键词或清空检索。", icon = Icons.Outlined.SearchOff)
  }
}
