/*
 * Holds neutral-toned status pills for the pre-visit screen. Each is a RowScope lambda kept in
 * this object so the same instance is reused.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.DoctorRepository

/**
 * Composable lambda singletons.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPreVisitScreenKt {
  internal val viewOnDemandPill: @Composable RowScope.() -> Unit = {
    StatusPill(text = "按需查看", tone = PillTone.Neutral)
  }
  /**
   * The label comes from DoctorRepository.todayLabel() each time the lambda runs, so the text can
   * change while the lambda itself stays fixed.
   */
  internal val todayDatePill: @Composable RowScope.() -> Unit = {
    StatusPill(text = DoctorRepository.todayLabel(), tone = PillTone.Neutral)
  }
  internal val collectedFactsOnlyPill: @Composable RowScope.() -> Unit = {
    StatusPill(text = "仅整理已采集事实", tone = PillTone.Neutral)
  }
  /**
   * Same text and tone as viewOnDemandPill, but it is a separate instance for a second slot.
   */
  internal val viewOnDemandPillSecond: @Composable RowScope.() -> Unit = {
    StatusPill(text = "按需查看", tone = PillTone.Neutral)
  }
}
