/*
 * Renders the lazy-list row for the Formula at index i. The badge shows its first source, or a
 * fixed label when sources is empty. The subtitle is the composition, or the indication when the
 * composition is blank. A tap passes the formula to onPickFormula, then moves its id to the front
 * of the recent-id state and saves that list, comma-joined, to SharedPreferences.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.vellatra.doctor.data.Formula

private class MateriaPickerSourceItem(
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
            badge = formula.sources.firstOrNull() ?: "方剂",
            onClick = {
                onPickFormula(formula)

                val next = recentIds.value.toMutableList().apply {
                    // Removing the id before inserting it at 0 keeps one entry per id, so [p, q]
                    // with q picked becomes [q, p].
                    removeAll { it == formula.id }
                    add(0, formula.id)
                }

                recentIds.value = next
                prefs.edit { putString(KEY_RECENT_FORMULA_IDS, next.joinToString(",")) }
            }
        )
    }
}
