/*
 * Holds stateless composable lambdas: a read-only pill, a warning banner, and an empty-result
 * message. The empty-result text is wrapped in a SectionCard by a second lambda, so that card item
 * reuses the shared text instance rather than building a new one.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill
import com.vellatra.doctor.data.SchemeCatalog

// Shared stateless composable lambdas used by SchemePane.
internal object `ComposableSingletons$SchemePaneKt` {
  internal val `lambda$-1013131811`: @Composable RowScope.() -> Unit = {
      StatusPill("母版只读", PillTone.Jade)
    }

  /**
   * SchemeCatalog.error is read on every composition, not captured once. When it is null no suffix
   * is added; otherwise it goes in full-width parentheses, so an error "timeout" ends the banner
   * with "（timeout）".
   */
  internal val `lambda$643970722`: @Composable LazyItemScope.() -> Unit = {
      val error = SchemeCatalog.error
      val detail = if (error == null) "" else "（${error}）"
      InfoBanner("病种方案目录未接入服务端，当前展示本地深度框架（待机构复核），不能作为临床批准路径或直接生成患者方案。" + detail)
    }

  internal val `lambda$2013820980`: @Composable ColumnScope.() -> Unit = {
      Text(
        "没有匹配的病种方案；可清除关键词或切换类别。",
        color = DoctorPalette.inkFaint,
        style = MaterialTheme.typography.bodySmall
      )
    }

  /**
   * The referenced val is read only when this lambda runs, not when the object initializes, so the
   * declaration order of the two vals does not matter.
   */
  internal val `lambda$-1072223541`: @Composable LazyItemScope.() -> Unit = {
      SectionCard(
        content = `lambda$2013820980`
      )
    }
}
