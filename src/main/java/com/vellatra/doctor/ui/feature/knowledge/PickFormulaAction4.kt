/*
 * Click handler for a formula row: pickFormula first records the item using the preferences and a
 * RecentIdSetter4 over recentIds, then onPickFormula receives it.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Formula

internal class PickFormulaAction4(private val item: Formula, private val prefs: SharedPreferences?, private val onPickFormula: (Formula) -> Unit, private val recentIds: MutableState<String>) : () -> Unit {
override fun invoke() {
// prefs must not be null when clicked; otherwise the !! throws and onPickFormula is not reached.
pickFormula(this.item, this.prefs!!, RecentIdSetter4(this.recentIds))
return this.onPickFormula.invoke(this.item)
}
}
