/*
 * Holds two fixed composable lambdas for RowScope slots, each drawing one StatusPill with a
 * constant label and the Neutral tone.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.StatusPill

// Composable lambda singletons used by the record insights screen.
internal val countPillLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("按出现次数", com.vellatra.doctor.core.design.PillTone.Neutral) }

/**
 * Top-level, so every caller shares one instance.
 */
internal val keywordPillLambda: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
    { StatusPill("主诉关键词", com.vellatra.doctor.core.design.PillTone.Neutral) }
