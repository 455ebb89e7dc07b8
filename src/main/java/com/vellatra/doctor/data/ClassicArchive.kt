/*
 * Loads all classic-text records from bundled assets on the IO dispatcher. It reads the manifest
 * for a total and a shard count. It then maps each zero-padded shard file's items array to
 * ClassicText, so results come in shard order, then item order.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ClassicArchive {
    private const val MANIFEST = "classics/manifest.json"
    private const val DIR = "classics"

    suspend fun load(context: Context): List<ClassicText> = withContext(Dispatchers.IO) {
        val manifest = JSONObject(readAsset(context, MANIFEST))
        val total = manifest.optInt("total")
        // Without a shard count in the manifest, assume 500 items per shard.
        val shardCount = manifest.optInt("shards").takeIf { it > 0 } ?: ((total + 499) / 500)
        // The total only presizes the list, with 1024 as the capacity when the total is missing.
        buildList(if (total > 0) total else 1024) {
            for (index in 0 until shardCount) {
                val name = "$DIR/shard-${index.toString().padStart(3, '0')}.json"
                // A shard with no items array is skipped, but malformed JSON throws and aborts the
                // whole load.
                val items = JSONObject(readAsset(context, name)).optJSONArray("items") ?: continue
                for (position in 0 until items.length()) {
                    val item = items.optJSONObject(position) ?: continue
                    val traditional = item.optString("text")
                    add(
                        ClassicText(
                            id = item.optString("id"),
                            book = item.optString("book"),
                            bookSimp = item.optString("book_simp").ifBlank { item.optString("book") },
                            volume = item.optString("volume"),
                            chapter = item.optString("chapter"),
                            chapterSimp = item.optString("chapter_simp").ifBlank { item.optString("chapter") },
                            text = traditional,
                            textSimp = item.optString("text_simp").ifBlank { traditional },
                            charCount = item.optInt("char_count"),
                            kind = item.optString("kind"),
                            sourceUrl = item.optString("source_url"),
                            dynasty = item.optString("dynasty"),
                        ),
                    )
                }
            }
        }
    }

    private fun readAsset(context: Context, name: String): String = AssetText.read(context, name)
}
