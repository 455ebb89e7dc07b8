/*
 * Click handler for a formula row. pickFormula records the pick with the preferences and a
 * RecentIdSetter3 for recentIds, and the item then goes to onPickFormula.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Formula

internal class PickFormulaAction3(private val item: Formula, private val prefs: SharedPreferences?, private val onPickFormula: (Formula) -> Unit, private val recentIds: MutableState<String>) : () -> Unit {
override fun invoke() {
// Recording happens before the callback; a null prefs throws at the !! and skips both steps.
pickFormula(this.item, this.prefs!!, RecentIdSetter3(this.recentIds))
return this.onPickFormula.invoke(this.item)
}
}
