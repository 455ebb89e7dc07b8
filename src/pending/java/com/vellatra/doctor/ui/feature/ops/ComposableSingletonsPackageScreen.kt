/*
 * Holds fixed composable lambdas for a package screen, each created once when this object
 * initialises and then referenced by field. The list-item cards nest the others by reference:
 * SectionCard receives the row-scoped pill as its trailing slot and the column-scoped lambdas as
 * its body. All text is fixed copy, with no state or parameters.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

object `ComposableSingletons$PackageScreenKt` {
  internal val `lambda$-2114705801`: @Composable ColumnScope.() -> Unit = {
    EmptyState(
      icon = Icons.Default.List,
      title = "套餐目录尚未接入",
      message = "需由服务端回传已批准套餐模板与组件。",
    )
  }

  /**
   * Untitled card showing the empty state that says the package catalog still awaits server data.
   */
  internal val `lambda$691701006`: @Composable LazyItemScope.() -> Unit = {
    SectionCard(content = `lambda$-2114705801`)
  }

  internal val `lambda$-2048039353`: @Composable RowScope.() -> Unit = {
    StatusPill(text = "不按疾病名售卖", tone = PillTone.Gold)
  }

  /**
   * Each rule becomes one bullet line prefixed with a middle dot, in the literal order listed.
   */
  internal val `lambda$44536560`: @Composable ColumnScope.() -> Unit = {
    listOf<String>(
      "先解析三层问题与四域缺口，再组装组件",
      "必需组件与可选组件分列，已有用品不重复购买",
      "医疗组件须医师签署，药师审方后调配",
      "价格与权益按档位展示，不以疾病标签反向推销",
      "阶段复盘后形成新版本，旧版本保留可追溯",
    ).forEach {
      Text(
        text = "· $it",
        modifier = Modifier.padding(vertical = 2.dp),
        color = DoctorPalette.inkSoft,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }

  /**
   * Titled card pairing the gold pill as trailing header content with the rule list as its body.
   */
  internal val `lambda$1474294343`: @Composable LazyItemScope.() -> Unit = {
    SectionCard(title = "适配纪律", trailing = `lambda$-2048039353`, content = `lambda$44536560`)
  }

  /**
   * Footnote: the doctor side only suggests fits; the patient confirms and pays.
   */
  internal val `lambda$-1474918746`: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "医生端只做适配建议；套餐生效与支付由患者确认并在患者端完成。",
      color = DoctorPalette.inkFaint,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  /**
   * Row-scoped label reading "got it".
   */
  internal val `lambda$-445664821`: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  /**
   * Unscoped title text reading "prompt".
   */
  internal val `lambda$1037804306`: @Composable () -> Unit = {
    Text(text = "提示")
  }
}
