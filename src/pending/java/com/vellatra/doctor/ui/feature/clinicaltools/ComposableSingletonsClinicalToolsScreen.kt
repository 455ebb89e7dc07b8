/*
 * Holds two fixed lazy-list item lambdas for the clinical tools screen: a disclaimer banner and a
 * no-match empty state. Each is created once and reused.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SearchOff
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.InfoBanner

/** Composable lambdas shared by the clinical tools screen. */
internal object ComposableSingletonsClinicalToolsScreen {
  internal val disclaimerBanner: @Composable (LazyItemScope.() -> Unit) = {
    InfoBanner("工具只做确定性计算与原文参考，不替代诊断、处方与药师审方；所有结果须结合患者具体情况进行专业判断。")
  }

  /**
   * Shown when filtering leaves no tools; suggests clearing the keyword or switching back to the
   * all category.
   */
  internal val noMatchingTools: @Composable (LazyItemScope.() -> Unit) = {
    EmptyState(
        title = "没有匹配的工具",
        message = "可清除关键词或切换到「全部」类别。",
        icon = Icons.Outlined.SearchOff,
    )
  }
}
