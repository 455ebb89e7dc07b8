/*
 * Turns a per-formula content-type function into an index lookup over visible; an index outside
 * the list throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.ClassicFormula

/** 按下标取 `items` 中对应方剂的 contentType。 */
class ExperiencePaneContentTypeLookup(
    private val contentType: (ClassicFormula) -> Any?,
    private val visible: List<ClassicFormula>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(visible[i])
}
