/*
 * Holds two fixed composable lambdas for the clinical tools pane: a jade pill for a row slot and a
 * banner for a lazy list item.
 */
package com.vellatra.doctor.ui.feature.clinicaltools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/** Composable lambdas shared by the clinical tools pane. */
internal object ComposableSingletonsClinicalToolsPane {
  /**
   * Labels the pane's content as local and read-only.
   */
  internal val localReadOnlyPill: @Composable (RowScope.() -> Unit) = {
    StatusPill(
        text = "本地只读",
        tone = PillTone.Jade,
    )
  }

  internal val disclaimerBanner: @Composable (LazyItemScope.() -> Unit) = {
    InfoBanner("工具结果只作筛查、随访对照与计算参考；阈值以最新指南与本机构检验科为准，不替代诊断与处方。")
  }
}
