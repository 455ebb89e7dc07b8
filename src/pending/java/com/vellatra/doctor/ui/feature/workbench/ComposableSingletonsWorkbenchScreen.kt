/*
 * Holds two fixed row contents, each drawing one gold-toned StatusPill with a constant label.
 */
package com.vellatra.doctor.ui.feature.workbench

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsWorkbenchScreenKt {

    /**
     * Each property is a single shared instance created once with the object, not rebuilt on every
     * use.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit =
        { StatusPill(text = "核心产出", tone = PillTone.Gold) }

    val `lambda-2`: @Composable RowScope.() -> Unit =
        { StatusPill(text = "路径→套餐→选品", tone = PillTone.Gold) }
}
