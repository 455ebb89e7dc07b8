/*
 * Adapts a per-Formula content-type function to an index lookup over a fixed list; out-of-range
 * indices throw.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerContentType15(
    private val contentType: (Formula) -> Any?,
    private val items: List<Formula>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
