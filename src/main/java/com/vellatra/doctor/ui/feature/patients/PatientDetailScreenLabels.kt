/*
 * Defines the patient detail screen's status pills as RowScope composable lambdas, so callers can
 * pass them straight into row slots.
 */
package com.vellatra.doctor.ui.feature.patients

import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/**
 * This pill and the trend pill use the gold tone; the self-report and evidence pills use the
 * neutral tone.
 */
internal val candidatePill: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("候选 · 不落诊断", tone = PillTone.Gold) }

internal val selfReportPill: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("自报 + 设备 · 仅供参考", tone = PillTone.Neutral) }

internal val trendPill: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("趋势仅供参考", tone = PillTone.Gold) }

internal val evidencePill: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("按证据与任务呈现 · 非诊断", tone = PillTone.Neutral) }
