/*
 * Loads knowledge index entries from a bundled JSON asset once, keeps them in memory, and filters
 * them with a case-insensitive substring query. load reads the asset on the IO dispatcher on first
 * use. search calls load, then caps the matches for each entry type.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 资源型知识检索（随带 assets） */
object KnowledgeIndexArchive {
    private const val ASSET = "knowledge-index.json"

    /**
     * Volatile so that a list stored by one coroutine is visible to the others. Two concurrent
     * first loads may both read the asset, and the last one to write wins.
     */
    @Volatile
    private var cached: List<KnowledgeIndexEntry>? = null

    suspend fun load(context: Context): List<KnowledgeIndexEntry> {
        cached?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            readAsset(context)
        }
        cached = loaded
        return loaded
    }

    /**
     * A blank query returns nothing and never reads the asset. The limit counts each type
     * separately, and matches keep file order. For example, with limit 2 and three matching herbs
     * followed by one classic, the result is the first two herbs and the classic.
     */
    suspend fun search(context: Context, query: String, limit: Int = 30): List<KnowledgeIndexEntry> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val all = load(context)
        val counts = HashMap<String, Int>()
        val out = ArrayList<KnowledgeIndexEntry>()
        for (e in all) {
            if (!matches(e, q)) continue
            val c = counts[e.type] ?: 0
            if (c >= limit) continue
            counts[e.type] = c + 1
            out.add(e)
        }
        return out
    }

    private fun matches(e: KnowledgeIndexEntry, q: String): Boolean =
        e.title.contains(q, ignoreCase = true) ||
            e.sub.contains(q, ignoreCase = true) ||
            e.snippet.contains(q, ignoreCase = true)

    private fun readAsset(context: Context): List<KnowledgeIndexEntry> {
        val text = context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val root = JSONObject(text)
        // A missing items array gives an empty list, and load then caches that empty list.
        val items = root.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<KnowledgeIndexEntry>(items.length())
        for (i in 0 until items.length()) {
            val row = items.optJSONArray(i) ?: continue
            // Each row must be an array of at least five values in the order type, id, title, sub
            // and snippet.
            if (row.length() < 5) continue
            out.add(
                KnowledgeIndexEntry(
                    type = row.optString(0),
                    id = row.optString(1),
                    title = row.optString(2),
                    sub = row.optString(3),
                    snippet = row.optString(4),
                )
            )
        }
        return out
    }
}
