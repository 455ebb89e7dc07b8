/*
 * Renders one lazy-list row for the Formula at index i: the title is its simplified name, and the
 * subtitle is its composition, or its indication if the composition is blank. A tap hands the
 * formula to onPickFormula, then puts its id at the front of the shared recent-id state and saves
 * that list, comma-joined, in SharedPreferences.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.vellatra.doctor.data.Formula

private class MateriaPickerSimilarItem(
    private val items: List<Formula>,
    private val prefs: SharedPreferences,
    private val onPickFormula: (Formula) -> Unit,
    private val recentIds: MutableState<List<String>>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val formula = items[i]
        PickRow(
            title = formula.nameSimp,
            subtitle = formula.composition.ifBlank { formula.indication },
            badge = "相似",
            onClick = {
                onPickFormula(formula)

                val next = recentIds.value.toMutableList().apply {
                    // Clearing any existing copy first keeps ids unique, so re-picking y in [x, y]
                    // yields [y, x] rather than [y, x, y].
                    removeAll { it == formula.id }
                    add(0, formula.id)
                }

                recentIds.value = next
                prefs.edit { putString(KEY_RECENT_FORMULA_IDS, next.joinToString(",")) }
            }
        )
    }
}
