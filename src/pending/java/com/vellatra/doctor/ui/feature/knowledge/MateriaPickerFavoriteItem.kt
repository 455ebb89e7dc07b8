/*
 * Renders the lazy-list row for the Formula at index i, titled with its simplified name and
 * subtitled with its composition, or with its indication when the composition is blank. A tap
 * first passes the formula to onPickFormula. It then moves the formula's id to the front of the
 * shared recent-id state and saves that list, comma-joined, to SharedPreferences.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.vellatra.doctor.data.Formula

private class MateriaPickerFavoriteItem(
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
            badge = "收藏",
            onClick = {
                onPickFormula(formula)

                val next = recentIds.value.toMutableList().apply {
                    // Removing every earlier copy before inserting at 0 keeps each id once, so
                    // picking a from [b, a, c] gives [a, b, c].
                    removeAll { it == formula.id }
                    add(0, formula.id)
                }

                recentIds.value = next
                prefs.edit { putString(KEY_RECENT_FORMULA_IDS, next.joinToString(",")) }
            }
        )
    }
}
