/*
 * Holds fixed Compose slots for the twin screen, which reports the twin engine as not connected. A
 * neutral status pill fills a row slot and a warning note fills a column slot. As object
 * properties, each lambda is created once and shared.
 */
package com.vellatra.doctor.ui.feature.twin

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

/* 无捕获的 @Composable 槽：编译器会以单例 lambda 传递，避免新建对象 */
internal object ComposableSingletons {

    object TwinScreenKt {
        internal val notConnectedPill: @Composable RowScope.() -> Unit =
            { StatusPill("未接入", PillTone.Neutral) }

        /**
         * The 4 dp spacer separates the body-size warning from the fainter label line, which
         * points users to clinical reasoning rather than this page.
         */
        internal val twinNote: @Composable ColumnScope.() -> Unit = {
            Text("孪生引擎未接入，本页不提供预测、风险分层或处方建议。", color = DoctorPalette.inkSoft, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            Text("需要判断时请使用临床推理、诊疗要点与医师本人结论；不得引用本页数据作为疗效依据。", color = DoctorPalette.inkFaint, style = MaterialTheme.typography.labelSmall)
        }
    }
}
