/*
 * Loads the bundled classical teaching texts from assets on the IO dispatcher: a manifest gives
 * the shard count and expected total, then every item of each shard becomes a TeachingText in
 * shard order.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 读内置中医古籍教研条文（随包按 shard 分片存放于 assets）。
 */
object TeachingArchive {

    private const val DIR = "teachings"

    private const val MANIFEST = "$DIR/manifest.json"

    suspend fun load(ctx: Context): List<TeachingText> = withContext(Dispatchers.IO) {
        val man = JSONObject(readAsset(ctx, MANIFEST))
        // shards 缺省或非正时按单个分片读取
        val n = man.optInt("shards").takeIf { it > 0 } ?: 1
        // The manifest total only presizes the list; a negative or missing value gives capacity
        // zero.
        val out = ArrayList<TeachingText>(man.optInt("total").coerceAtLeast(0))
        for (i in 0 until n) {
            // Shard names are zero-padded to three digits, so index 7 reads shard-007.json.
            val sj = JSONObject(readAsset(ctx, "$DIR/shard-${i.toString().padStart(3, '0')}.json"))
            val arr = sj.optJSONArray("items") ?: continue
            for (k in 0 until arr.length()) {
                val j = arr.optJSONObject(k) ?: continue
                // The raw text is kept so that a blank simplified text can fall back to it; other
                // missing fields become empty strings or zero.
                val t = j.optString("text")
                out.add(
                    TeachingText(
                        id = j.optString("id"),
                        book = j.optString("book"),
                        chapter = j.optString("chapter"),
                        kind = j.optString("kind"),
                        text = t,
                        textSimp = j.optString("text_simp").ifBlank { t },
                        charCount = j.optInt("char_count"),
                        sourceUrl = j.optString("source_url"),
                    ),
                )
            }
        }
        out
    }

    private fun readAsset(ctx: Context, name: String): String = AssetText.read(ctx, name)
}
