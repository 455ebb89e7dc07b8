/*
 * Adapts an item-based content-type function to index lookup over items.
 */
package com.vellatra.doctor.ui.feature.records

internal fun ItemContentTypeLambda(
    contentType: (Any?) -> Any?,
    items: List<*>,
): (Int) -> Any? =
    { index -> items[index].let(contentType) }
