/*
 * Turns a per-item content-type function into one that looks items up by list index.
 */
package com.vellatra.doctor.ui.feature.followup

private class FollowUpItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
