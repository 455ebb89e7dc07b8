/*
 * Wraps the values of one herb row as a composable (ColumnScope, Composer, Int) -> Unit that
 * passes them to herbColumnContent.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState

import com.vellatra.doctor.data.Herb

/**
 * Column content of a single herb row, forwarded with its captured state.
 */
class MateriaPaneLambda50(
    val isEnabled: Boolean,
    val herb: Herb,
    val pageState: MutableIntState,
    val onHerbSelect: (Herb) -> Unit,
    val onHerbDetail: () -> Unit,
    val isSelected: Boolean,
    val onHerbCopy: () -> Unit
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // pageState is passed as the holder itself, so a change made through it is seen by every
        // other user of that object; composer and changed pass through last.
        herbColumnContent(
            isEnabled,
            herb,
            pageState,
            onHerbSelect,
            onHerbDetail,
            isSelected,
            onHerbCopy,
            scope,
            composer,
            changed
        )
    }
}
