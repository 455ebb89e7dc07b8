/*
 * Holds the insight screen's fixed Compose content as shared lambdas created once with the object.
 * One puts a neutral status pill into a row; the other puts a two-line notice into a column.
 */
package com.vellatra.doctor.ui.feature.insight

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

@Suppress("ktlint")
internal object ComposableSingletonsInsightScreen {
    @JvmField
    val modelNotConnectedPill: @Composable RowScope.() -> Unit = { StatusPill(text = "关联模型未接入", tone = PillTone.Neutral) }

    /**
     * The first line uses bodySmall in inkSoft and the second uses labelSmall in the fainter
     * inkFaint, so the follow-up advice reads as secondary; a 4 dp spacer separates them.
     */
    @JvmField
    val notConnectedNotice: @Composable ColumnScope.() -> Unit = {
        Text(text = "多维权重（神/道/法/体/药）与跨源推断未接入，本页不输出关联强度。", style = MaterialTheme.typography.bodySmall, color = DoctorPalette.inkSoft)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "需要关联判断时，请结合候选辨证、四诊与设备趋势由医师综合判断。", style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkFaint)
    }
}
