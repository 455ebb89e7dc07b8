/*
 * Holds two fixed composable lambdas as object fields, so each is built once and reused: a neutral
 * status pill labelled sleep / HRV for use in a row, and a notice for a column shown when the
 * server returned no steady-state assessment for the patient.
 */
package com.vellatra.doctor.ui.feature.steady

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

object ComposableSingletonsSteadyScreen {
    internal val sleepHrvPill: @Composable RowScope.() -> Unit = {
        StatusPill("睡眠 / HRV", PillTone.Neutral)
    }

    /**
     * The notice also states that the page offers no sample score or stage, and asks for evidence
     * collection and path confirmation first. Its second line uses a smaller, fainter style after
     * a 6 dp gap.
     */
    internal val missingAssessmentNotice: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "服务端未返回该患者的稳态评估，可能尚未建案或未确认主病路径。",
            style = MaterialTheme.typography.bodySmall,
            color = DoctorPalette.inkSoft
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "本页不提供示例评分或示例阶段；请先完成证据采集与路径确认。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint
        )
    }
}
