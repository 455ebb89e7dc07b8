/*
 * Holds fixed composable content for the pulse screen: a neutral status pill for a row, plus muted
 * small-text blocks of acquisition tips and a notice that pulse judgement is not offered.
 */
package com.vellatra.doctor.ui.feature.pulse

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.RowScope

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// 脉象页的固定内容：顶栏状态、采集提示与未接入说明。
internal object PulseScreenLambdas {
    /**
     * The receiver is RowScope, so this can only be invoked from a row-scoped slot.
     */
    val topBarPill: @Composable RowScope.() -> Unit = { StatusPill(text = "设备未接入", tone = PillTone.Neutral) }

    /**
     * Each of the five tips becomes its own Text with a leading dot and 2 dp vertical padding, in
     * list order.
     */
    val tipList: @Composable ColumnScope.() -> Unit = {
        listOf(
            "佩戴于左手桡动脉",
            "保持手臂放松、与心脏同高",
            "传感器贴合皮肤，避免过紧或过松",
            "在安静环境中静坐 5 分钟后再采集",
            "单次采集建议 30 秒，异常时复测"
        ).forEach { tip ->
            Text(
                "· $tip",
                style = MaterialTheme.typography.bodySmall,
                color = DoctorPalette.inkSoft,
                modifier = Modifier.padding(vertical = 2.dp)
            )
        }
    }

    /**
     * Two lines, bodySmall then a fainter labelSmall, separated by a 4 dp spacer.
     */
    val unavailableNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            "脉象识别模型未接入，本页不提供脉位、脉率与脉形判断。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "需要脉象信息时，请在四诊中由医师本人记录，并注明采集条件。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint
        )
    }
}
