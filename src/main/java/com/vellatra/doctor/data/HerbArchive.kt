/*
 * Loads every herb entry from JSON text on the IO dispatcher, so callers need a coroutine. The
 * manifest gives a shard count and a size hint, then each shard is read in index order and its
 * items mapped field by field into Herb values.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 按 manifest 顺序拼接各分片的药材词条。
 * manifest 或分片缺失时直接抛出错误。
 */
object HerbArchive {
    private const val DIR = "herbs"
    private const val MANIFEST = "$DIR/manifest.json"

    suspend fun load(context: Context): List<Herb> = withContext(Dispatchers.IO) {
        val manifest = JSONObject(readAsset(context, MANIFEST))
        // A missing, zero or negative shard count still reads shard-000.
        val shardCount = manifest.optInt("shards").takeIf { it > 0 } ?: 1
        // The total only presizes the list; negatives become zero because ArrayList rejects a
        // negative capacity.
        val result = ArrayList<Herb>(manifest.optInt("total").coerceAtLeast(0))
        for (idx in 0 until shardCount) {
            // Index 7 gives herbs/shard-007.json; padding never truncates, so 1234 gives
            // shard-1234.json.
            val file = "$DIR/shard-${idx.toString().padStart(3, '0')}.json"
            // Shards lacking an items array, and entries that are not objects, are skipped
            // silently.
            val items = JSONObject(readAsset(context, file)).optJSONArray("items") ?: continue
            for (i in 0 until items.length()) {
                val o = items.optJSONObject(i) ?: continue
                val name = o.optString("name")
                // A blank simplified name falls back to name, and a blank category falls back to
                // dept.
                result += Herb(
                    id = o.optString("id"),
                    name = name,
                    nameSimp = o.optString("name_simp").ifBlank { name },
                    dept = o.optString("dept"),
                    category = o.optString("category").ifBlank { o.optString("dept") },
                    alias = o.optString("alias"),
                    nature = o.optString("nature"),
                    indications = o.optString("indications"),
                    note = o.optString("note"),
                    summary = o.optString("summary"),
                    sources = o.optStringList("sources"),
                    textSimp = o.optString("text_simp")
                )
            }
        }
        result
    }

    internal fun readAsset(context: Context, name: String): String = AssetText.read(context, name)
}
