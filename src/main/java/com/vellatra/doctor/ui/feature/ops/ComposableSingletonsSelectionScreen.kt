/*
 * Keeps fixed composable lambdas for the selection screen as object properties, so each is created
 * once and the same instance is reused on every recomposition. Each lambda has a receiver scope
 * (lazy list item, row, column or none), so callers must invoke it inside a matching slot. The
 * rules card composes two other entries from the object as its trailing and content slots.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorShape
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsSelectionScreen {
  val offlineBanner: @Composable LazyItemScope.() -> Unit = {
    InfoBanner(text = "离线模式：选品目录只读；加入方案候选须联网由服务端确认。", tone = PillTone.Gold)
  }

  /**
   * The slot values are read only when this lambda runs, not while the object initializes, so the
   * pill and list declared further down are already set by then.
   */
  val fitRulesCard: @Composable LazyItemScope.() -> Unit = {
    SectionCard(
      title = "适配纪律",
      trailing = ComposableSingletonsSelectionScreen.sixStepCheckPill,
      content = ComposableSingletonsSelectionScreen.fitRulesList)
  }

  val noPurchaseNotice: @Composable LazyItemScope.() -> Unit = {
    Text(text = "医生端不提供购买入口；选品只作为照护建议，由患者确认后在患者端完成，医养不混单。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
  }

  val noticeTitle: @Composable () -> Unit = { Text(text = "提示") }

  /**
   * The RowScope receiver lets this label fill any slot whose content runs inside a row.
   */
  val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  val sixStepCheckPill: @Composable RowScope.() -> Unit = {
    StatusPill(text = "六步核查", tone = PillTone.Gold)
  }

  val fitRulesList: @Composable ColumnScope.() -> Unit = {
    /*
     * Numbered checklist of the selection rules, one row per rule.
     */

    val rules = listOf(
        "缺口性质：先分补证 / 行为 / 环境 / 服务 / 物品，不把缺口直接当购买需求",
        "已有用品：患者已有同类用品时，不重复推荐",
        "专业适用性：医疗类须医师确认；养品类核对禁忌与相互作用",
        "预算与替代：给出无购买替代方案，尊重患者预算",
        "证据与版本：引用已确认资料；资料更新后重新核查",
        "效果复盘：进入随访窗口，按实际执行与结局复盘"
    )
    rules.forEachIndexed { index, rule ->
      Row(verticalAlignment = Alignment.Top) {
        // The clip comes before the background, so the jade fill is cut to the rounded corners
        // rather than drawn as a full square.
        Box(
          modifier = Modifier
              .width(18.dp)
              .height(18.dp)
              .clip(RoundedCornerShape(DoctorShape.tag))
              .background(DoctorPalette.jadeSoft),
          contentAlignment = Alignment.Center) {
          // The index starts at zero, so the six rules are shown as badges 1 to 6.
          Text(text = (index + 1).toString(), color = DoctorPalette.jade, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(Modifier.width(8.dp))
        Text(
          text = rule,
          modifier = Modifier.weight(1f),
          color = DoctorPalette.inkSoft,
          style = MaterialTheme.typography.bodySmall)
      }
      // Gaps go only between rows, so six rules get five spacers and nothing trails the last one.
      if (index != rules.lastIndex) {
        Spacer(Modifier.height(8.dp))
      }
    }
  }
}
