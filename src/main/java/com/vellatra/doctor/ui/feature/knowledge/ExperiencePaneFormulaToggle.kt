/*
 * Keeps at most one card expanded, because the shared state holds a single formula id and not a
 * set.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.MutableState
import com.vellatra.doctor.data.ClassicFormula

/** `onToggle` 闭包：点击展开或折叠卡片。 */
internal class ExperiencePaneFormulaToggle(
    private val formula: ClassicFormula,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clicking the card that is already open resets the state to null. Clicking any other card
        // replaces the stored id, which closes the previous card.
        expanded.value = if (expanded.value == formula.id) null else formula.id
    }
}
