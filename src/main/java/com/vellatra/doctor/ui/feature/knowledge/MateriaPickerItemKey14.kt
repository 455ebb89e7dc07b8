/*
 * Adapts a per-Formula key function to an index lookup; keys are non-null by type.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerItemKey14(
    private val key: (Formula) -> Any,
    private val items: List<Formula>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
