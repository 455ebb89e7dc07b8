package com.vellatra.doctor.ui.feature.graph

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * Object vals give one shared instance per lambda, so every recomposition receives the same
 * reference.
 */
internal object GraphScreenLambdas {
    // Top bar action: the graph engine is not connected yet.
    val graphEngineStatusPill: @Composable RowScope.() -> Unit = {
        StatusPill("图谱引擎未接入", PillTone.Neutral)
    }

    // Section card trailing badge: entries come from candidate patterns.
    val candidateSourcePill: @Composable RowScope.() -> Unit = {
        StatusPill("来自候选辨证", PillTone.Gold)
    }
}
