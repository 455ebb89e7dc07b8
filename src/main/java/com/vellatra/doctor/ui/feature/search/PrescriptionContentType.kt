/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.vellatra.doctor.ui.feature.search

internal class PrescriptionContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
