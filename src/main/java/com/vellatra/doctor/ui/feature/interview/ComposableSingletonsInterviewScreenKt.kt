/*
 * Holds two fixed Compose content lambdas for the interview screen: a neutral status pill typed
 * for a Row slot and a two-line notice, with a 4 dp gap, typed for a Column slot. The RowScope and
 * ColumnScope receivers mean each can only be invoked inside matching layout content. Keeping them
 * in an object makes every caller share one lambda instance.
 */
package com.vellatra.doctor.ui.feature.interview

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

@Suppress("ktlint", "ktlint:standard:property-naming")
internal object ComposableSingletonsInterviewScreenKt {

    // Status pill shown in the interview top bar.
    val asrNotConnectedPill: @Composable (RowScope.() -> Unit) = {
        StatusPill(text = "ASR 未接入", tone = PillTone.Neutral)
    }

    // Notice card content: devices and keyword model are not connected.
    val modelNotConnectedNotice: @Composable (ColumnScope.() -> Unit) = {
        Text(text = "闻诊设备与关键词提取模型均未接入，本页不输出气味判断或症状关键词。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = "问诊内容须由医师在四诊与医案中记录。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
    }
}
