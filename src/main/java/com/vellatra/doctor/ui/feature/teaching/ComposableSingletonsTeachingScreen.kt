/*
 * Holds fixed composable lambdas for the teaching screen's cards. Status pills take a RowScope
 * receiver and card bodies take a ColumnScope receiver, so each lambda can only be passed into a
 * slot of the matching layout scope. None of the lambdas takes parameters or reads state, so one
 * shared instance per value can be reused on every recomposition. Every pill uses the Neutral
 * tone, and each body shows static notices rather than data.
 */
package com.vellatra.doctor.ui.feature.teaching

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsTeachingScreen {

    // DoctorTopBar — status pill (RowScope)
    @JvmStatic
    val notConnectedPill: @Composable ((RowScope.() -> Unit)) = @Composable {
        // The RowScope receiver is never used inside the body, but it restricts callers to passing
        // this into a Row-scoped slot such as top-bar actions.
        StatusPill(text = "未接入", tone = PillTone.Neutral)
    }

    // 大师观摩 card — status pill (RowScope)
    @JvmStatic
    val videoNotConnectedPill: @Composable ((RowScope.() -> Unit)) = @Composable {
        StatusPill(text = "视频未接入", tone = PillTone.Neutral)
    }

    // 大师观摩 card — body
    @JvmStatic
    val observationBody: @Composable ((ColumnScope.() -> Unit)) = @Composable {
        // Bodies keep a two-tier pattern: a bodySmall line in inkSoft for the status, then a
        // smaller labelSmall line in the fainter inkFaint colour for the usage rule.
        Text(
            text = "观摩内容将由机构带教库提供，当前未接入视频与授权播放。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        // The 6dp gap is shared by three of the bodies; growthRecordBody uses 8dp because it is
        // followed by rows rather than a single note.
        Spacer(Modifier.height(6.dp))
        Text(
            text = "接入前不得以示例视频或讲义替代真实带教内容。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // 病例解析 card — status pill (RowScope)
    @JvmStatic
    val caseLibraryNotConnectedPill: @Composable ((RowScope.() -> Unit)) = @Composable {
        StatusPill(text = "病例库未接入", tone = PillTone.Neutral)
    }

    // 病例解析 card — body
    @JvmStatic
    val caseAnalysisBody: @Composable ((ColumnScope.() -> Unit)) = @Composable {
        Text(
            text = "病例解析将由机构医案库按授权范围提供，当前未接入。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "病例使用须遵守脱敏与授权规则；未授权病例不展示。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // AI 陪练 card — status pill (RowScope)
    @JvmStatic
    val modelNotConnectedPill: @Composable ((RowScope.() -> Unit)) = @Composable {
        StatusPill(text = "模型未接入", tone = PillTone.Neutral)
    }

    // AI 陪练 card — body
    @JvmStatic
    val practiceBody: @Composable ((ColumnScope.() -> Unit)) = @Composable {
        Text(
            text = "陪练需依赖问诊模型与评分模型，当前均未接入。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "接入前不提供模拟问诊、评分与改进建议。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // 成长档案 card — status pill (RowScope)
    @JvmStatic
    val statsNotConnectedPill: @Composable ((RowScope.() -> Unit)) = @Composable {
        StatusPill(text = "统计未接入", tone = PillTone.Neutral)
    }

    // 成长档案 card — body
    @JvmStatic
    val growthRecordBody: @Composable ((ColumnScope.() -> Unit)) = @Composable {
        Text(
            text = "学习时长、跟师医案数与考核记录需由服务端统计，当前未接入。",
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // Each of the four labels produces one Row, so adding a metric only means adding a string
        // here.
        listOf("跟师医案数", "教学视频数", "随堂心得", "考核记录").forEach { label ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 96dp width lines up the value column across all rows whatever the
                // label length; longer labels wrap inside that width instead of pushing the value
                // right.
                Text(
                    text = label,
                    modifier = Modifier.width(96.dp),
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The value is the same constant placeholder for every row; nothing here reads
                // real statistics.
                Text(
                    text = "未接入",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Bullet list
    @JvmStatic
    val dataBoundaryRules: @Composable ((ColumnScope.() -> Unit)) = @Composable {
        // Each rule is prefixed with "· " through the string template, and 2dp padding above and
        // below each item leaves 4dp between consecutive bullets.
        listOf(
            "教学副本须脱敏，且需单独授权",
            "评分不得用于执业能力认定",
            "学员不得签署、开方或修改方案",
        ).forEach { item ->
            Text(
                text = "· $item",
                modifier = Modifier.padding(vertical = 2.dp),
                color = DoctorPalette.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
