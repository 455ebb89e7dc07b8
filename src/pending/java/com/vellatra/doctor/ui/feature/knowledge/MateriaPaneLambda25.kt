/*
 * Wraps the values of one formula row as a composable (ColumnScope, Composer, Int) -> Unit that
 * calls formulaColumnContent with them.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

import com.vellatra.doctor.data.Formula

/**
 * Column content of a single formula row, forwarded with its captured state.
 */
class MateriaPaneLambda25(
    val isEnabled: Boolean,
    val formula: Formula,
    val onFormulaSelect: (Formula) -> Unit,
    val onFormulaCopy: () -> Unit,
    val isSelected: Boolean,
    val onFormulaDetail: () -> Unit
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // The composer and changed flags from Compose pass through untouched after the captured
        // values, with the scope placed just before them.
        formulaColumnContent(
            isEnabled,
            formula,
            onFormulaSelect,
            onFormulaCopy,
            isSelected,
            onFormulaDetail,
            scope,
            composer,
            changed
        )
    }
}
