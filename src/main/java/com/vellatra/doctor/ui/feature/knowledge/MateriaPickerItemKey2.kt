/*
 * Turns a per-Formula key function into a lookup by list index; an out-of-range index throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerItemKey2(
    private val key: (Formula) -> Any,
    private val items: List<Formula>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
