/*
 * Loads the formula list from bundled assets on the IO dispatcher. The manifest supplies the shard
 * count and an expected total, then each numbered shard is read in order and its "items" entries
 * are mapped into Formula objects. Entries that are not objects are skipped. The simplified name,
 * category and text fall back to their plain fields when blank.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 经方归档读取器：manifest.json → 各 shard-N.json，全部走 assets。 */
object FormulaArchive {
    private const val DIR = "formulas"
    private const val MANIFEST = "$DIR/manifest.json"

    suspend fun load(context: Context): List<Formula> = withContext(Dispatchers.IO) {
        val manifest = JSONObject(readAsset(context, MANIFEST))
        // A missing or zero "shards" value becomes 1, so shard-000 is still read.
        val shards = manifest.optInt("shards").coerceAtLeast(1)
        // The total only presizes the list and does not cap how many formulas are added.
        val total = manifest.optInt("total").coerceAtLeast(0)
        val out = ArrayList<Formula>(total)
        for (i in 0 until shards) {
            // Malformed JSON makes JSONObject throw, and load then ends without returning a
            // partial list.
            val obj = JSONObject(readAsset(context, shardName(i)))
            // A shard with no "items" array adds nothing.
            val arr = obj.optJSONArray("items") ?: continue
            for (j in 0 until arr.length()) {
                val f = arr.optJSONObject(j) ?: continue
                out.add(
                    Formula(
                        id = f.optString("id"),
                        name = f.optString("name"),
                        nameSimp = f.optString("name_simp").ifBlank { f.optString("name") },
                        category = f.optString("category"),
                        categorySimp = f.optString("category_simp").ifBlank { f.optString("category") },
                        effect = f.optString("effect"),
                        indication = f.optString("indication"),
                        composition = f.optString("composition"),
                        method = f.optString("method"),
                        verse = f.optString("verse"),
                        note = f.optString("note"),
                        sources = f.optStringList("sources"),
                        textSimp = f.optString("text_simp").ifBlank { f.optString("text") },
                        sourceUrl = f.optString("source_url"),
                    ),
                )
            }
        }
        out
    }

    /**
     * The index is padded to three digits, so 7 gives formulas/shard-007.json.
     */
    private fun shardName(index: Int) = "$DIR/shard-${index.toString().padStart(3, '0')}.json"

    private fun readAsset(context: Context, name: String): String =
        AssetText.read(context, name)
}
