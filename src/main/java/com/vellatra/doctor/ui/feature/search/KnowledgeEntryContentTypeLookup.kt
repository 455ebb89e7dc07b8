/*
 * Turns a per-entry content-type function into an index-based one by reading the entry at that
 * position.
 */
package com.vellatra.doctor.ui.feature.search

import com.vellatra.doctor.data.KnowledgeIndexEntry

private class KnowledgeEntryContentTypeLookup(
    private val contentType: (KnowledgeIndexEntry) -> Any?,
    private val items: List<KnowledgeIndexEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
