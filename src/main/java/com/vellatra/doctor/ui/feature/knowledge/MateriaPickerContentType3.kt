/*
 * Turns a per-Formula content-type function into a lookup by list index; an out-of-range index
 * throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerContentType3(
    private val contentType: (Formula) -> Any?,
    private val items: List<Formula>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
