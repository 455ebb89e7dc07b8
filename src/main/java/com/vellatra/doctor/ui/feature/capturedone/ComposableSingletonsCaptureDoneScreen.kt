/*
 * Holds two fixed composable lambdas for the capture-done screen, each created once and shared by
 * every use.
 */
package com.vellatra.doctor.ui.feature.capturedone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.BrandLogo
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/** Composable lambdas shared by the capture-done screen. */
object ComposableSingletonsCaptureDoneScreen {
  internal val brandLogo: @Composable (() -> Unit) = {
    BrandLogo(28)
  }

  /**
   * Runs only with a RowScope receiver; draws a gold pill marking the record as awaiting the
   * doctor.
   */
  internal val awaitingDoctorPill: @Composable (RowScope.() -> Unit) = {
    StatusPill(
        text = "待医师填写",
        tone = PillTone.Gold,
    )
  }
}
