/*
 * Resolves the key for a list position by applying key to the Formula stored there.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerItemKey6(
    private val key: (Formula) -> Any,
    private val items: List<Formula>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
