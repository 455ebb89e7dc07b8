/*
 * Holds a single shared pill with a fixed gold-toned label, built once and reused wherever it is
 * placed.
 */
package com.vellatra.doctor.ui.feature.evidence

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * A RowScope receiver means it can only be invoked inside a Row's content.
 */
@JvmField
internal val qualityGatePill: @Composable (RowScope.() -> Unit) = {
    StatusPill("质量门控", PillTone.Gold)
}
