/*
 * Reads the bundled rules.json asset once, turns its rules array into a PrescriptionRules instance
 * and keeps it in a process-wide cache. Both loaders return the cached value when present and
 * otherwise call parse, so whichever runs first fills the cache for the other.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用药规则档案：从 `assets/rules.json` 读取配伍禁对与妊娠禁忌，解析后缓存。
 */
object PrescriptionRuleArchive {

    private const val ASSET = "rules.json"

    /**
     * Volatile makes a stored instance visible to other threads, but nothing locks around parse,
     * so concurrent first calls may each parse and the last write wins.
     */
    @Volatile
    private var cached: PrescriptionRules? = null

    /** 第一次在 IO 线程读档案，之后返回缓存。 */
    suspend fun load(context: Context): PrescriptionRules {
        cached?.let { return it }
        val parsed = withContext(Dispatchers.IO) { parse(context) }
        cached = parsed
        return parsed
    }

    /** 同步版本；未缓存时在调用线程读档案。 */
    fun loadBlocking(context: Context): PrescriptionRules {
        cached?.let { return it }
        val parsed = parse(context)
        cached = parsed
        return parsed
    }

    private fun parse(context: Context): PrescriptionRules {
        val text = context.assets.open(ASSET).bufferedReader().use { it.readText() }
        val root = JSONObject(text)
        // A document without a rules array yields empty rules; text that is not a JSON object
        // still throws from the JSONObject constructor.
        val rulesArray = root.optJSONArray("rules")
            ?: return PrescriptionRules(emptyList(), emptyList(), "", emptyMap())

        val pairs = ArrayList<RulePair>()
        var pregnancyHerbs: List<String> = emptyList()
        var pregnancyVerse = ""
        val verses = mutableMapOf<String, String>()

        for (i in 0 until rulesArray.length()) {
            val r = rulesArray.optJSONObject(i) ?: continue
            val type = r.optString("type")
            // Every entry, the pregnancy entry included, stores its verse under its type, so a
            // repeated type keeps the last verse.
            verses[type] = r.optString("verse")

            // The pregnancy entry adds herb names and no pairs, and a later pregnancy entry
            // replaces an earlier one.
            if (type == "妊娠禁忌") {
                pregnancyVerse = r.optString("verse")
                pregnancyHerbs = r.optJSONArray("herbs").toStringList()
                continue
            }

            val aliases = HashMap<String, List<String>>()
            r.optJSONObject("aliases")?.let { obj ->
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    aliases[key] = obj.optJSONArray(key).toStringList()
                }
            }

            val pairsArray = r.optJSONArray("pairs") ?: continue
            for (k in 0 until pairsArray.length()) {
                val p = pairsArray.optJSONArray(k) ?: continue
                // Only the first two items of each inner array are used, and shorter arrays are
                // dropped.
                if (p.length() < 2) continue
                pairs.add(
                    RulePair(
                        type = type,
                        a = p.optString(0),
                        b = p.optString(1),
                        aliases = aliases
                    )
                )
            }
        }
        return PrescriptionRules(pairs, pregnancyHerbs, pregnancyVerse, verses)
    }

    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until length()) {
            val s = optString(i)
            // Dropping empty names matters because contains with an empty string is true for every
            // name, so an empty entry would match any herb.
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }
}
