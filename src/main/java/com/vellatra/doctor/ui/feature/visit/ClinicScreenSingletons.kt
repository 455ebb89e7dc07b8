/*
 * Holds fixed composable lambdas for the clinic screen: a dialog title, a gold status pill and
 * three button labels. Each one is created once in this object and reused across recompositions.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Composable lambda singletons.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsClinicScreenKt {
  internal val walkInDialogTitle: @Composable () -> Unit = {
    Text(
      text = "登记现场加号",
    )
  }
  /**
   * The RowScope receiver lets it fill a row-content slot directly. The Gold tone sets it apart
   * from the Neutral pills used on the pre-visit screen.
   */
  internal val onDutyTodayPill: @Composable RowScope.() -> Unit = {
    StatusPill(text = "本日出诊", tone = PillTone.Gold)
  }
  internal val registerAndQueueButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "登记并排队",
    )
  }
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
    )
  }
  internal val backButtonText: @Composable RowScope.() -> Unit = {
    Text(
      text = "返回",
    )
  }
}
