/*
 * Keeps the pieces of the audit screen's trail-scope card as singleton composable lambdas, each
 * made with composableLambdaInstance, a fixed key and tracked set to false. The lazy-list item
 * lambda draws a SectionCard titled with the scope heading. It passes the gold four-category pill
 * lambda as the card's trailing slot and the category-list lambda as its content. The content
 * lambda turns four fixed title, subtitle and icon triples into one row each.
 */
package com.vellatra.doctor.ui.feature.audit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

@Suppress("ktlint", "detekt")
object `ComposableSingletons$AuditScreenKt` {
  /**
   * Composable lambdas of the audit screen, created once and reused.
   */

  internal val `lambda$944752347`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
      key = 944752347,
      tracked = false
  ) @Composable { _: RowScope ->
    StatusPill(text = "只追加", tone = PillTone.Jade)
  } as @Composable() (RowScope.() -> Unit)

  /**
   * Trailing pill saying four categories; its text matches the content list only while that list
   * holds exactly four triples.
   */
  internal val `lambda$39224214`: @Composable() (RowScope.() -> Unit) = composableLambdaInstance(
      key = 39224214,
      tracked = false
  ) @Composable { _: RowScope ->
    StatusPill(text = "四类", tone = PillTone.Gold)
  } as @Composable() (RowScope.() -> Unit)

  /**
   * List order is the on-screen row order, and the RowScope or ColumnScope receiver is ignored in
   * these lambdas.
   */
  internal val `lambda$-1032524019`: @Composable() (ColumnScope.() -> Unit) = composableLambdaInstance(
      key = -1032524019,
      tracked = false
  ) @Composable { _: ColumnScope ->
    listOf(
        Triple("患者数据访问", "打开档案、查看原件、跨机构共享", Icons.Filled.Lock),
        Triple("采集与同意", "每项授权、撤回、补采与质量标记", Icons.Filled.Verified),
        Triple("医案与处方", "草稿修改、签署、更正新版本、审方状态", Icons.Filled.Verified),
        Triple("会诊与教学", "邀请、意见署名、脱敏副本生成与撤销", Icons.Filled.Warning),
    ).forEach { triple ->
      val title: String = triple.component1()
      // Two categories share the Verified icon, so the icon alone does not tell rows apart.
      val subtitle: String = triple.component2()
      val icon: ImageVector = triple.component3()
      // Rows span the card width with 4dp vertical padding and centre their children vertically,
      // so the badge lines up with the two-line text.
      Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
          verticalAlignment = Alignment.CenterVertically
      ) {
        // Every badge uses the Jade tone whatever the category; only the icon changes.
        IconBadge(icon = icon, tone = PillTone.Jade, size = 30)
        Spacer(modifier = Modifier.size(8.dp))
        // weight(1f) gives the text column all width left after the badge and 8dp spacer.
        Column(modifier = Modifier.weight(1f)) {
          // Title in ink at bodySmall sits above the subtitle in fainter ink at labelSmall.
          Text(text = title, style = MaterialTheme.typography.bodySmall, color =
              DoctorPalette.ink)
          Text(text = subtitle, style = MaterialTheme.typography.labelSmall, color =
              DoctorPalette.inkFaint)
        }
      }
    }
  } as @Composable() (ColumnScope.() -> Unit)

  /**
   * Reads the two lambdas above only when it composes, so the object's field order does not affect
   * it.
   */
  internal val `lambda$1337554838`: @Composable() (LazyItemScope.() -> Unit) = composableLambdaInstance(
      key = 1337554838,
      tracked = false
  ) @Composable { _: LazyItemScope ->
    SectionCard(title = "留痕范围", trailing = `lambda$39224214`,
        content = `lambda$-1032524019`)
  } as @Composable() (LazyItemScope.() -> Unit)
}
