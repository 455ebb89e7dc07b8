/*
 * Supplies reusable composable lambdas for the register screen: a brand logo and two small gold
 * text labels that can only be placed in a RowScope slot.
 */
package com.vellatra.doctor.ui.feature.register

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vellatra.doctor.core.design.BrandLogo
import com.vellatra.doctor.core.design.DoctorPalette

// Shared composable slots used by the register screen.
internal object RegisterScreenLambdas {
    /**
     * Stored as a val, so callers share one lambda instance instead of building a new one each
     * time; passes 28 to BrandLogo.
     */
    internal val logo: @Composable () -> Unit = {
        BrandLogo(28)
    }

    /**
     * Uses the palette's gold and the theme's labelSmall style, so the label follows theme
     * changes.
     */
    internal val moreHistoryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u66f4\u591a\u75c5\u53f2",
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Same styling as moreHistoryLabel, with different text.
     */
    internal val authorizationNoteLabel: @Composable RowScope.() -> Unit = {
        Text(
            "\u67e5\u770b\u6388\u6743\u8bf4\u660e",
            color = DoctorPalette.gold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
