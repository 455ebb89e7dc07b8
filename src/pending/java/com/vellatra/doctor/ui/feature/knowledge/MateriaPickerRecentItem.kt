/*
 * Renders the lazy-list row for the Formula at index i, with its simplified name as title and its
 * composition as subtitle, falling back to its indication when the composition is blank. On tap,
 * the formula goes to onPickFormula, and its id then becomes the head of the recent-id state,
 * which is also written to SharedPreferences as one comma-joined string.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.vellatra.doctor.data.Formula

private class MateriaPickerRecentItem(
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
            badge = "最近",
            onClick = {
                onPickFormula(formula)

                val next = recentIds.value.toMutableList().apply {
                    // Removing the id before re-adding it at 0 keeps the list free of duplicates,
                    // so [x, y, z] with z picked becomes [z, x, y].
                    removeAll { it == formula.id }
                    add(0, formula.id)
                }

                recentIds.value = next
                prefs.edit { putString(KEY_RECENT_FORMULA_IDS, next.joinToString(",")) }
            }
        )
    }
}
