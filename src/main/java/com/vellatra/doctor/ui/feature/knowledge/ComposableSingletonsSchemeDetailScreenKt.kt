package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// Shared stateless composable lambdas used by SchemeDetailScreen.
internal object `ComposableSingletons$SchemeDetailScreenKt` {
  /**
   * Each pill is a constant label and tone with no state, so recomposition reuses the same lambda.
   */
  internal val `lambda$-745191982`: @Composable RowScope.() -> Unit = {
      StatusPill("总神 → 轴神 → 藏神", PillTone.Neutral)
    }

  internal val `lambda$1185038867`: @Composable RowScope.() -> Unit = {
      StatusPill("H / D / E / B", PillTone.Info)
    }

  /**
   * The gold tone sets apart the rule that herbs and doses stay unchanged.
   */
  internal val `lambda$-1179697580`: @Composable RowScope.() -> Unit = {
      StatusPill("不改药味剂量", PillTone.Gold)
    }

  internal val `lambda$750533269`: @Composable RowScope.() -> Unit = {
      StatusPill("按门槛推进", PillTone.Neutral)
    }

  internal val `lambda$-1614203178`: @Composable RowScope.() -> Unit = {
      StatusPill("首诊 → 复诊 → 家庭", PillTone.Jade)
    }
}
