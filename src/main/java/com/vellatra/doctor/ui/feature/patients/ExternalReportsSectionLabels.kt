/*
 * Supplies a neutral status pill that marks external report sections as read-only and sourced from
 * the originating hospital.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal val readOnlyPill: @Composable RowScope.() -> Unit = { StatusPill("只读 · 来源医院", tone = PillTone.Neutral) }
