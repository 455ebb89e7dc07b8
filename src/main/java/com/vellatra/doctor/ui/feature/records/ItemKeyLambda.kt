/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.vellatra.doctor.ui.feature.records

internal fun ItemKeyLambda(
    key: (Any?) -> Any?,
    items: List<*>,
): (Int) -> Any? =
    { index -> items[index].let(key) }
