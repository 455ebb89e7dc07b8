/*
 * Holds three composable lambdas for the tracking screen as fields of a singleton object, so each
 * one is created once and reused. Two are row content for neutral status pills. The third is
 * column content for a two-line notice about missing visit snapshots.
 */
package com.vellatra.doctor.ui.feature.tracking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Jetpack Compose internal class for lambda memoization.
 */
@Suppress("unused", "UNUSED_PARAMETER")
internal object ComposableSingletonsTrackingScreen {
  /**
   * Neutral pill whose text marks the records as append-only.
   */
  internal val appendOnlyPill: @Composable (RowScope.() -> Unit) = { StatusPill("只追加", PillTone.Neutral) }

  /**
   * The upper, softer line says the server returned no earlier four-examination snapshots, so
   * visits can't be compared. After a 4 dp gap, a fainter label says no improved or worsened
   * conclusion is made without a baseline snapshot.
   */
  internal val snapshotNotice: @Composable (ColumnScope.() -> Unit) = {
    Text(
      text = "当前服务端未返回历次四诊快照，无法做逐次对比。",
      color = DoctorPalette.inkSoft,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(modifier = Modifier.height(4.dp))
    Text(
      text = "缺少基线快照时不生成「改善 / 加重」结论。",
      color = DoctorPalette.inkFaint,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  /**
   * Neutral pill saying earlier snapshots are needed.
   */
  internal val snapshotRequiredPill: @Composable (RowScope.() -> Unit) = { StatusPill("需历次快照", PillTone.Neutral) }
}
