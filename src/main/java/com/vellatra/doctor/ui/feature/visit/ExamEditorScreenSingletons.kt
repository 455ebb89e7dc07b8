/*
 * Holds two fixed composable lambdas for the exam editor: a small hint about how to separate
 * multiple entries, and a 16 dp delete icon. Both are tinted inkFaint.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette

/**
 * Composable lambda singletons.
 */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsExamEditorScreenKt {
  /**
   * labelSmall and inkFaint make the hint read as secondary to the row content it sits beside.
   */
  internal val multiEntrySeparatorHint: @Composable RowScope.() -> Unit = {
    Text(
      text = "用「、」或换行分隔多条",
      style = MaterialTheme.typography.labelSmall,
      color = DoctorPalette.inkFaint,
    )
  }
  /**
   * It has no RowScope receiver, so it fits a plain () -> Unit slot. The content description gives
   * screen readers a label.
   */
  internal val deleteEntryIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Default.Delete,
      contentDescription = "删除条目",
      modifier = Modifier.size(size = 16.dp),
      tint = DoctorPalette.inkFaint,
    )
  }
}
