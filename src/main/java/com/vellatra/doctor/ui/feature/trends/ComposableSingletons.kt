/*
 * Holds fixed Compose slot lambdas for the trends screen. Status pills are typed as RowScope
 * extensions and explanatory notes as ColumnScope extensions, so each fits only a row or column
 * content slot. None read state, and as object properties each is built once and shared. Every
 * pill uses the neutral tone.
 */
package com.vellatra.doctor.ui.feature.trends

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/* 无捕获的 @Composable 槽：编译器会以单例 lambda 传递，避免新建对象 */
internal object ComposableSingletonsTrends {

    object TrendsScreenKt {
        internal val readOnlyPill: @Composable RowScope.() -> Unit =
            { StatusPill("只读", PillTone.Neutral) }

        internal val noDataPill: @Composable RowScope.() -> Unit =
            { StatusPill("暂无数据", PillTone.Neutral) }

        /**
         * Two stacked texts, body size then a smaller label in fainter ink, say the trend sources
         * are not connected and that missing dates will not be interpolated.
         */
        internal val trendsEmptyNote: @Composable ColumnScope.() -> Unit = {
            Text("尚未接入患者症状日志与可穿戴设备，暂无趋势可展示。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
            Text("接入后缺失日期不插值，避免伪造连续趋势。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }

        internal val notConnectedPill: @Composable RowScope.() -> Unit =
            { StatusPill("未接入", PillTone.Neutral) }

        internal val notConnectedNote: @Composable ColumnScope.() -> Unit =
            { Text("血糖、体重与检验数值须由设备或机构接口拉取；当前未接入，本页不展示推测值。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall) }

        /**
         * Marks data as patient self-report plus prescription, in the same neutral tone as the
         * status pills above.
         */
        internal val patientReportPill: @Composable RowScope.() -> Unit =
            { StatusPill("患者自报 + 处方", PillTone.Neutral) }
    }
}
