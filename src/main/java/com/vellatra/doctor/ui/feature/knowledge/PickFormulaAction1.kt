/*
 * Click handler for a formula row. It first records the pick through pickFormula, which gets the
 * preferences and a RecentIdSetter1 bound to recentIds, then passes the item to onPickFormula.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Formula

internal class PickFormulaAction1(private val item: Formula, private val prefs: SharedPreferences?, private val onPickFormula: (Formula) -> Unit, private val recentIds: MutableState<String>) : () -> Unit {
override fun invoke() {
// prefs must be non-null by the time this runs; the !! throws otherwise, and onPickFormula is then
// never called.
pickFormula(this.item, this.prefs!!, RecentIdSetter1(this.recentIds))
return this.onPickFormula.invoke(this.item)
}
}
