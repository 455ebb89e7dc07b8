/*
 * Holds four stateless composable lambdas: a search icon for a leading slot and three SectionLabel
 * headings. The headings carry a LazyItemScope receiver, so they serve as item content inside a
 * lazy list. As object vals, each instance is created once and shared.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import com.vellatra.doctor.core.design.DoctorPalette

// Shared stateless composable lambdas used by MateriaPicker.
internal object `ComposableSingletons$MateriaPickerKt` {
  /**
   * A null content description makes accessibility services treat the icon as decorative, and
   * inkFaint keeps it visually muted.
   */
  internal val `lambda$-64253942`: @Composable () -> Unit = {
      Icon(
        Icons.Default.Search,
        null,
        tint = DoctorPalette.inkFaint
      )
    }

  internal val `lambda$-214411926`: @Composable LazyItemScope.() -> Unit = {
      SectionLabel("常用方（收藏）")
    }

  internal val `lambda$-2102609695`: @Composable LazyItemScope.() -> Unit = {
      SectionLabel("最近使用")
    }

  internal val `lambda$1368546786`: @Composable LazyItemScope.() -> Unit = {
      SectionLabel("与当前方药相似")
    }
}
