/*
 * Reads a bundled case archive from JSON assets: a meta index of lightweight briefs, a manifest of
 * counts, and numbered shard files that hold the full case texts. The brief list and an
 * id-to-brief map are built together on the first briefs call and then reused. loadCase relies on
 * that map to find which shard holds an id, and bodyMatches walks every shard the manifest lists.
 * Shards are parsed on demand into a two-entry least-recently-used cache, and each asset read runs
 * on the IO dispatcher.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object FamousCaseArchive {
    private const val MANIFEST = "famous-cases/manifest.json"
    private const val META = "famous-cases/meta.json"
    private const val DIR = "famous-cases"
    /**
     * Upper bound on how many parsed shards stay in memory at once.
     */
    private const val SHARD_CACHE = 2

    /**
     * Assigned together with briefIndex in briefs(); there is no lock, so two first calls made at
     * the same time may each read the meta file.
     */
    @Volatile private var briefs: List<CaseBrief>? = null
    @Volatile private var briefIndex: Map<String, CaseBrief>? = null
    /**
     * The true flag makes iteration order follow access, so a get moves a shard to the end. For
     * example, after loading 0 and 1 and then reading 0, loading 2 evicts 1.
     */
    private val shardCache = object : LinkedHashMap<Int, Map<String, ArchivedCase>>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Map<String, ArchivedCase>>): Boolean = size > SHARD_CACHE
    }

    /**
     * Returns the cached list when present. Otherwise it parses meta on IO, then stores the list
     * and an index keyed by id.
     */
    suspend fun briefs(context: Context): List<CaseBrief> {
        briefs?.let { return it }
        val loaded = withContext(Dispatchers.IO) { readMeta(context) }
        briefs = loaded
        briefIndex = loaded.associateBy { it.id }
        return loaded
    }

    suspend fun loadCase(context: Context, id: String): ArchivedCase? = withContext(Dispatchers.IO) {
        // Called only so that briefIndex is filled before the lookup.
        briefs(context)
        // An id absent from the meta index returns null without opening any shard.
        val brief = briefIndex?.get(id) ?: return@withContext null
        shardCases(context, brief.shard)[id]
    }

    /** Ids whose full body text contains any of [terms]. */
    suspend fun bodyMatches(context: Context, terms: List<String>): Set<String> = withContext(Dispatchers.IO) {
        // With no terms, the result is empty and the manifest is never read.
        if (terms.isEmpty()) return@withContext emptySet()
        val out = HashSet<String>()
        val manifest = readManifest(context)
        // A negative shard count runs zero iterations. Because the cache holds two shards, a full
        // scan parses most shards again on each call.
        for (shard in 0 until manifest.shards.coerceAtLeast(0)) {
            val map = shardCases(context, shard)
            for (ac in map.values) {
                for (t in terms) {
                    // Blank terms are skipped, and break stops at the first hit, so each case is
                    // tested until one term matches.
                    if (t.isNotBlank() && ac.text.contains(t, ignoreCase = true)) {
                        out.add(ac.id)
                        break
                    }
                }
            }
        }
        out
    }

    /**
     * Keys missing from the manifest come back as 0 through optInt.
     */
    suspend fun summary(context: Context): CaseSummary = withContext(Dispatchers.IO) {
        val root = JSONObject(readAsset(context, MANIFEST))
        CaseSummary(
            total = root.optInt("total"), caseCount = root.optInt("case_count"),
            herbCases = root.optInt("herb_cases"), formulaCases = root.optInt("formula_cases"),
            incomplete = root.optInt("incomplete_count"), quality = root.optInt("quality_ge70"),
            herbKinds = root.optInt("herb_kinds"), formulaKinds = root.optInt("formula_kinds"),
        )
    }

    private fun shardCases(context: Context, index: Int): Map<String, ArchivedCase> {
        // Only the lookup holds the lock, so parsing runs outside it and two threads may parse the
        // same shard.
        synchronized(shardCache) { shardCache[index] }?.let { return it }
        // Pads the index to three digits, so 7 gives shard-007.json and 1234 gives
        // shard-1234.json.
        val name = "$DIR/shard-${index.toString().padStart(3, '0')}.json"
        // A missing or malformed shard yields an empty map that is not cached, so the next call
        // tries again.
        val root = runCatching { JSONObject(readAsset(context, name)) }.getOrNull() ?: return emptyMap()
        val arr = root.optJSONArray("items") ?: return emptyMap()
        val map = HashMap<String, ArchivedCase>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val text = o.optString("text")
            val book = o.optString("book")
            // Simplified fields fall back to their original text when blank, and kind defaults to
            // "case".
            val ac = ArchivedCase(
                id = o.optString("id"), book = book, volume = o.optString("volume"),
                category = o.optString("category"),
                bookSimp = o.optString("book_simp").ifBlank { book },
                categorySimp = o.optString("category_simp").ifBlank { o.optString("category") },
                title = o.optString("title"),
                titleSimp = o.optString("title_simp").ifBlank { o.optString("title") },
                text = text,
                textSimp = o.optString("text_simp").ifBlank { text },
                charCount = o.optInt("char_count"), kind = o.optString("kind").ifBlank { "case" },
                herbs = o.optStringList("herbs"), formulas = o.optStringList("formulas"),
                quality = o.optInt("quality", 0), incomplete = o.optBoolean("incomplete", false),
            )
            // If ids repeat within a shard, the later item replaces the earlier one.
            map[ac.id] = ac
        }
        synchronized(shardCache) { shardCache[index] = map }
        return map
    }

    private fun readMeta(context: Context): List<CaseBrief> {
        val root = JSONObject(readAsset(context, META))
        val arr = root.optJSONArray("items") ?: return emptyList()
        // The meta "total" only sizes the list; the array length decides what is read.
        val out = ArrayList<CaseBrief>(root.optInt("total", arr.length()))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(CaseBrief(
                id = o.optString("id"), shard = o.optInt("shard"), book = o.optString("book"),
                bookSimp = o.optString("book_simp").ifBlank { o.optString("book") },
                volume = o.optString("volume"), category = o.optString("category"),
                categorySimp = o.optString("category_simp").ifBlank { o.optString("category") },
                title = o.optString("title"),
                titleSimp = o.optString("title_simp").ifBlank { o.optString("title") },
                charCount = o.optInt("char_count"), kind = o.optString("kind").ifBlank { "case" },
                herbs = o.optStringList("herbs"), formulas = o.optStringList("formulas"),
                quality = o.optInt("quality"), incomplete = o.optBoolean("incomplete"),
                theory = CaseTheoryTags(
                    layer = o.optString("layer"),
                    organs = o.optStringList("organs"),
                    domains = o.optStringList("domains"),
                    methods = o.optStringList("methods"),
                    stage = o.optString("stage"),
                ),
            ))
        }
        // An empty index throws IllegalStateException, which propagates out of briefs and
        // loadCase.
        if (out.isEmpty()) error("医案索引为空，请重装应用")
        return out
    }

    private fun readManifest(context: Context): Manifest {
        val root = JSONObject(readAsset(context, MANIFEST))
        // shardSize defaults to 500 and is raised to at least 1.
        return Manifest(
            total = root.optInt("total"),
            shardSize = root.optInt("shardSize", 500).coerceAtLeast(1),
            shards = root.optInt("shards"),
        )
    }

    private fun readAsset(context: Context, name: String): String = AssetText.read(context, name)

    private data class Manifest(val total: Int, val shardSize: Int, val shards: Int)

    /**
     * A missing array gives an empty list, and blank entries are dropped.
     */
    private fun JSONObject.optStringList(name: String): List<String> {
        val arr = optJSONArray(name) ?: return emptyList()
        return buildList { for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let(::add) }
    }
}
