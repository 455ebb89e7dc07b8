/*
 * Holds fixed composable content for the settings screen as lambdas stored in one object, so each
 * is built once and reused. Three RowScope lambdas each render a single status pill. Three
 * ColumnScope lambdas fill card bodies: a permission list, a service and data-source list, and a
 * collapsible storage note. None reads state or takes parameters, so everything shown is constant
 * text, and the caller supplies the enclosing Row or Column.
 */
package com.vellatra.doctor.ui.feature.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.CollapsibleText
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.IconBadge
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsSettingsScreen {
  /**
   * Neutral pill labelling the settings as local to this device.
   */
  public val lambda_1: @Composable RowScope.() -> Unit = {
    StatusPill(
      "本机设置", PillTone.Neutral
    )
  }

  /**
   * Jade tone marks that changes take effect immediately.
   */
  public val lambda_2: @Composable RowScope.() -> Unit = {
    StatusPill("即时生效", PillTone.Jade
    )
  }

  public val lambda_3: @Composable RowScope.() -> Unit = {
    StatusPill("模型未接入",
      PillTone.Neutral)
  }

  /**
   * Each permission row is a Triple of name, usage note and icon, destructured in the loop.
   */
  public val lambda_4: @Composable ColumnScope.() -> Unit = {
    val rows = listOf( Triple("相机", "舌象/面象取景；拒权改人工描述并标注未校准", Icons.Default.Image),
          Triple("麦克风", "问诊录音与转写；拒权改手写事实确认", Icons.Default.Mic),
          Triple("蓝牙", "单通道脉波设备；断连标记脉象缺采", Icons.Default.Settings),
          Triple(
            "前台服务",
            "长时采集与录音；须常驻通知说明用途",
            Icons.Default.Notifications,
          ),
        )
        for ((name, note, icon) in rows) {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(
                horizontal = 0.dp,
                vertical = 4.dp,
              ),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            // The badge is fixed at size 30 in gold for every row, so only the icon differs
            // between rows.
            IconBadge(icon, PillTone.Gold, 30)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text column the width left over after the badge, the 8 dp
            // spacer and the trailing pill, so long notes wrap instead of pushing the pill out of
            // the row.
            Column(Modifier.weight(1f)) {
              Text(name, Modifier, DoctorPalette.ink, style = MaterialTheme.typography.bodySmall)
              Text(
                note,
                Modifier,
                DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall,
              )
            }
            // Every row ends with the same neutral not-requested pill, so this list shows no live
            // permission state.
            StatusPill("未申请", PillTone.Neutral)
          }
        }
  }

  /**
   * Label-to-value pairs for services, data sources and the API key, each shown as unconfigured or
   * not connected.
   */
  public val lambda_5: @Composable ColumnScope.() -> Unit = {
    val rows = listOf(
          "模型服务" to "未配置（由机构分配）",
          "机构数据源" to "HIS / EMR / LIS / PACS 未接入",
          "设备数据源" to "BLE 手链/戒指、脉象设备未接入",
          "调用审计" to "本机记录；机构审计库未接入",
          "API 密钥" to "未配置（不得写入客户端）",
        )
        for ((label, value) in rows) {
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .padding(
                horizontal = 0.dp,
                vertical = 4.dp,
              ),
            verticalAlignment = Alignment.Top,
          ) {
            // A fixed 76 dp label width keeps every value starting at the same x position across
            // rows.
            Text(
              label,
              modifier = Modifier.width(76.dp),
              color = DoctorPalette.inkFaint,
              style = MaterialTheme.typography.labelSmall,
            )
            // Alignment.Top on the row keeps the label level with the first line when a long value
            // wraps.
            Text(
              value,
              modifier = Modifier.weight(1f),
              color = DoctorPalette.inkSoft,
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        Spacer(Modifier.height(4.dp))
        Text("密钥与模型调用只能由机构后端代理；客户端不得内置密钥，也不得声称已接入未配置的数据源。",
          color = DoctorPalette.inkFaint,
          style = MaterialTheme.typography.labelSmall,
        )
  }

  /**
   * The storage note is long, so CollapsibleText is used to let it collapse.
   */
  public val lambda_6: @Composable ColumnScope.() -> Unit = {
    CollapsibleText(
      "登录会话、未签草稿、同意记录与搜索历史使用 Android Keystore 加密存储（AES-256-GCM）；退出登录即清除。机构后端同步、原件加密与跨设备迁移未接入。",
      color = DoctorPalette.inkSoft,
    )
  }
}
