/*
 * Builds the picker dialog's content as a composable function object. It captures the dismiss and
 * pick callbacks, the text, the id set, the preferences and the shared dialog state (tab, shown
 * formulas, selected herb or formula, query). On each call it forwards all of these, along with
 * the composer and change flags, to materiaPickerDialogContent.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.SharedPreferences
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.Formula
import com.vellatra.doctor.data.Herb

class MateriaPickerLambda2(private val onDismiss: () -> Unit, private val text: String, private val ids: Set<String>, private val prefs: SharedPreferences, private val onPickHerb: (Herb) -> Unit, private val onPickFormula: (Formula) -> Unit, private val selectedTab: MutableIntState, private val showFormulas: MutableState<List<Formula>>, private val selectedHerb: MutableState<Herb?>, private val selectedFormula: MutableState<Formula?>, private val query: MutableState<String>) : (Composer, Int) -> Any? {
/**
 * Returns the content function's result unchanged; the captured fields are passed in declaration
 * order, ahead of the composer and flags.
 */
override fun invoke(composer: Composer, changed: Int): Any? {
return materiaPickerDialogContent(this.onDismiss, this.text, this.ids, this.prefs, this.onPickHerb, this.onPickFormula, this.selectedTab, this.showFormulas, this.selectedHerb, this.selectedFormula, this.query, composer, changed)
}
}
