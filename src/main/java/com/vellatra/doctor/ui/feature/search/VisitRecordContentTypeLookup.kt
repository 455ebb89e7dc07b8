/*
 * Gives a lazy list each visit record's content type by index, via the wrapped per-record
 * function.
 */
package com.vellatra.doctor.ui.feature.search

import com.vellatra.doctor.data.VisitRecord

private class VisitRecordContentTypeLookup(
    private val contentType: (VisitRecord) -> Any?,
    private val items: List<VisitRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
