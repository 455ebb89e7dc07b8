/*
 * Maps a list index to the key of the formula at that position; an out-of-range index throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.ClassicFormula

/** 按下标取 `items` 中对应方剂的 key。 */
class ExperiencePaneKeyLookup(
    private val key: (ClassicFormula) -> Any,
    private val visible: List<ClassicFormula>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(visible[i])
}
