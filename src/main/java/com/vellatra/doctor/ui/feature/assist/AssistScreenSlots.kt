/*
 * Defines fixed composable slot lambdas for the assist screen: a top-bar status pill, and a note
 * saying the model is not connected and no prescribing advice is given.
 */
package com.vellatra.doctor.ui.feature.assist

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

/**
 * As a RowScope extension, it can only be invoked with a RowScope receiver.
 */
internal val assistTopBarStatus: @Composable RowScope.() -> Unit = {
    StatusPill("模型未接入", PillTone.Neutral)
}

/**
 * Emits into the caller's Column, so both texts and the 4.dp spacer stack vertically there.
 */
internal val assistSectionNote: @Composable ColumnScope.() -> Unit = {
    Text(
        "方药与风险建议模型未接入，本页不提供处方方向、剂量或用药调整。",
        style = MaterialTheme.typography.bodySmall,
        color = DoctorPalette.inkSoft,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        "AI 不签字、不下诊断；开方请走诊后签署与药师审方。",
        style = MaterialTheme.typography.labelSmall,
        color = DoctorPalette.inkFaint,
    )
}
