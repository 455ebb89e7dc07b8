/*
 * Click handler for a formula row that records the pick via pickFormula, with a RecentIdSetter2
 * for recentIds, then reports the item to onPickFormula.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Formula

internal class PickFormulaAction2(private val item: Formula, private val prefs: SharedPreferences?, private val onPickFormula: (Formula) -> Unit, private val recentIds: MutableState<String>) : () -> Unit {
override fun invoke() {
// The !! requires prefs to be set at click time; a null throws here, before the callback.
pickFormula(this.item, this.prefs!!, RecentIdSetter2(this.recentIds))
return this.onPickFormula.invoke(this.item)
}
}
