/*
 * Casts both arguments to Pair and their seconds to Int?, then compares them in swapped order; a
 * non-Pair argument throws.
 */
package com.vellatra.doctor.ui.feature.knowledge

import kotlin.comparisons.compareValues

// Orders pairs by their Int second value, largest first.
class DescendingBySecond<T> : Comparator<T> {
override fun compare(a: T, b: T): Int {
// compareValues ranks null below any number, so after the swap nulls sort last; seconds 3 and 5
// give a positive result, so 5 comes first.
return compareValues((b as Pair<*, *>).second as Int?, (a as Pair<*, *>).second as Int?)
}
}
