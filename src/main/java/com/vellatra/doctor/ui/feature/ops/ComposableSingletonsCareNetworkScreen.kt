/*
 * Holds fixed Compose content for the care network screen: an empty state for the institution
 * directory, a transfer ladder card, a note on where directory data comes from, and short dialog
 * labels. The card lambdas build on the smaller lambdas in this object, so the same slot instances
 * are reused instead of being recreated each time. None takes parameters, so their output changes
 * only with the theme and palette.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.EmptyState
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.SectionCard
import com.vellatra.doctor.core.design.StatusPill

// Stateless composable slots shared by the care network screen.
internal object ComposableSingletonsCareNetworkScreenKt {
  /**
   * The ColumnScope receiver matches SectionCard's content slot, which is how
   * directoryNotConnectedCard uses it.
   */
  internal val directoryNotConnectedState: @Composable ColumnScope.() -> Unit = {
    EmptyState(
      Icons.Default.LocalHospital,
      "机构目录尚未接入",
      "需由机构服务回传已签约节点、能力位与实时容量。",
    )
  }

  /**
   * Gives SectionCard no title, so the card shows just the empty state as one lazy list item.
   */
  internal val directoryNotConnectedCard: @Composable LazyItemScope.() -> Unit = {
    SectionCard(
      content = ComposableSingletonsCareNetworkScreenKt.directoryNotConnectedState,
    )
  }

  internal val physicianConfirmPill: @Composable RowScope.() -> Unit = {
    StatusPill(
      text = "须医师确认",
      tone = PillTone.Gold,
    )
  }

  /**
   * Three TransferRule rows pair a route with its criteria and a tone (Gold, Risk, Jade), spaced 8
   * dp apart with 10 dp before the note; in the note's modifier, clip comes before background so
   * the tinted fill gets rounded corners, and padding comes last so it sits inside the fill.
   */
  internal val transferLadderRules: @Composable ColumnScope.() -> Unit = {
    TransferRule("社区站 → 连锁诊所", "社区采集不足、需要专家辨证或院内干预", PillTone.Gold)
    Spacer(Modifier.height(8.dp))
    TransferRule("连锁诊所 → 公立医院", "疑难、急性加重、需检查或住院托底", PillTone.Risk)
    Spacer(Modifier.height(8.dp))
    TransferRule("公立医院 → 社区站", "病情稳定、方案明确，转家庭日常与随访", PillTone.Jade)
    Spacer(Modifier.height(10.dp))
    Text(
      text = "不以机构层级替代临床判断；患者可在任一层级获得连续照护，资料随授权流转。",
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(DoctorPalette.jadeSoft.copy(alpha = 0.7f))
        .padding(horizontal = 12.dp, vertical = 8.dp),
      color = DoctorPalette.jade,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  /**
   * Both the trailing pill and the body are reused from the values above.
   */
  internal val transferLadderCard: @Composable LazyItemScope.() -> Unit = {
    SectionCard(
      title = "转诊阶梯",
      trailing = ComposableSingletonsCareNetworkScreenKt.physicianConfirmPill,
      content = ComposableSingletonsCareNetworkScreenKt.transferLadderRules,
    )
  }

  internal val checkEachItemPill: @Composable RowScope.() -> Unit = {
    StatusPill(
      text = "须逐项核对",
      tone = PillTone.Gold,
    )
  }

  internal val directorySourceNote: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "机构名称与能力位来自服务端机构目录；号源未接入时显示空态，不伪造余号。",
      color = DoctorPalette.inkFaint,
      style = MaterialTheme.typography.labelSmall,
    )
  }

  /**
   * The RowScope receiver suits button content slots; noticeTitle has no receiver, so it fits a
   * plain title slot.
   */
  internal val gotItLabel: @Composable RowScope.() -> Unit = {
    Text(text = "知道了")
  }

  internal val noticeTitle: @Composable () -> Unit = {
    Text(text = "提示")
  }

  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "取消")
  }
}
