/*
 * Keeps two prebuilt composable lambdas with fixed text. One is ColumnScope-receiver and draws
 * three bulleted notes in small, soft-coloured text. The other is RowScope-receiver and draws a
 * neutral status pill. Each must be invoked inside a matching Column or Row.
 */
package com.vellatra.doctor.ui.feature.collaboration

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

internal object ComposableSingletonsCollaborationScreen {
    /**
     * The newlines in the string split the three bullet notes into separate lines. Small label
     * style and the inkSoft colour keep them visually secondary.
     */
    @JvmField
    val `lambda-376459759`: @Composable ColumnScope.() -> Unit = { ->
        Text(
            text = "· 协同消息可留痕，但不构成诊断、处方或审方结论\n· 医案、处方与审方由具备相应资格的本人签署\n· 诊断与开方不与商品销售、转介佣金绑定",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkSoft,
        )
    }

    /**
     * Because of the RowScope receiver, this lambda can only be invoked inside a Row.
     */
    @JvmField
    val `lambda-52638429`: @Composable RowScope.() -> Unit = { ->
        StatusPill(
            text = "只做衔接，不代签不代审",
            tone = PillTone.Neutral,
        )
    }
}
