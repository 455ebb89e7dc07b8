/*
 * Maps a list index to its entry's string key; lazy lists reject duplicate keys.
 */
package com.vellatra.doctor.ui.feature.search

import com.vellatra.doctor.data.KnowledgeIndexEntry

private class KnowledgeEntryKeyLookup(
    private val key: (KnowledgeIndexEntry) -> String,
    private val items: List<KnowledgeIndexEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
