/*
 * Looks up the string key of the visit record at an index.
 */
package com.vellatra.doctor.ui.feature.search

import com.vellatra.doctor.data.VisitRecord

private class VisitRecordKeyLookup(
    private val key: (VisitRecord) -> String,
    private val items: List<VisitRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
