/*
 * Turns a per-item key function into an index-based one; an index outside items throws.
 */
package com.vellatra.doctor.ui.feature.followup

private class FollowUpItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
