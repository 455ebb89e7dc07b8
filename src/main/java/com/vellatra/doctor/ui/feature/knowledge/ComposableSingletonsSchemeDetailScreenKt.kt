/*
 * Holds five stateless composable lambdas, each drawing one StatusPill with a fixed label and
 * PillTone. Because they are vals of an object, each lambda is built once and the same instance is
 * reused on every recomposition. Their RowScope receiver means they fit only slots that expect row
 * content.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// Shared stateless composable lambdas used by SchemeDetailScreen.
internal object `ComposableSingletons$SchemeDetailScreenKt` {
  internal val layersPill: @Composable RowScope.() -> Unit = {
      StatusPill("总神 → 轴神 → 藏神", PillTone.Neutral)
    }

  internal val domainsPill: @Composable RowScope.() -> Unit = {
      StatusPill("H / D / E / B", PillTone.Info)
    }

  internal val methodsPill: @Composable RowScope.() -> Unit = {
      StatusPill("不改药味剂量", PillTone.Gold)
    }

  internal val stagesPill: @Composable RowScope.() -> Unit = {
      StatusPill("按门槛推进", PillTone.Neutral)
    }

  /**
   * Jade is the only tone used once in this object; the other pills use Neutral, Info or Gold.
   */
  internal val workflowPill: @Composable RowScope.() -> Unit = {
      StatusPill("首诊 → 复诊 → 家庭", PillTone.Jade)
    }
}
