/*
 * Resolves the content type for a list position by applying contentType to the Formula stored
 * there.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.Formula

private class MateriaPickerContentType7(
    private val contentType: (Formula) -> Any?,
    private val items: List<Formula>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
