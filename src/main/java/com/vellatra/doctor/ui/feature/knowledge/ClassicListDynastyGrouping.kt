/*
 * Adapts a collection of classic texts to Kotlin's Grouping, keyed by dynasty, so callers can
 * count or fold texts per dynasty.
 */
package com.vellatra.doctor.ui.feature.knowledge

import com.vellatra.doctor.data.ClassicText

/** `ClassicList` 中按朝代分组的 `Grouping<ClassicText, String>`；朝代为空时归入「待考」。 */
class ClassicListDynastyGrouping(
    private val enabled: Iterable<com.vellatra.doctor.data.ClassicText>,
) : Grouping<ClassicText, String> {
    override fun sourceIterator(): Iterator<ClassicText> = enabled.iterator()

    /**
     * isBlank treats empty and whitespace-only dynasties alike, so both fall into the same
     * placeholder bucket.
     */
    override fun keyOf(it: ClassicText): String = if (it.dynasty.isBlank()) "待考" else it.dynasty
}
