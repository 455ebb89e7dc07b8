/*
 * Reads the formula archive from a bundled JSON asset and turns it into a ClassicFormulaLibrary.
 * load is the only entry point: it returns the in-memory copy when one exists, otherwise runs read
 * on the IO dispatcher and stores the result. read walks the top-level object into a preface, then
 * groups and their items, filling absent fields with defaults instead of failing; toStringList
 * cleans the preface's string arrays.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 经验方档案 —— 从 assets/experience-formulas.json 懒加载。
 * 纯 assets 本地读取，零网络；在 IO 线程解析后缓存在内存，再次加载直接命中缓存。
 */
object ClassicFormulaArchive {

    private const val ASSET = "experience-formulas.json"
    /**
     * Volatile so a library stored from one thread is seen by load calls running on other threads.
     */
    @Volatile
    private var cached: ClassicFormulaLibrary? = null

    /**
     * If reading or parsing throws, the exception reaches the caller and nothing is cached, so the
     * next call tries again.
     */
    suspend fun load(context: Context): ClassicFormulaLibrary {
        // 命中内存缓存直接返回
        cached?.let { return it }
        // 切到 IO 线程读取 assets 并解析 JSON，结果写入缓存
        return withContext(Dispatchers.IO) { read(context) }.also { cached = it }
    }

    private fun toStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val out = ArrayList<String>(array.length())
        for (i in 0 until array.length()) {
            // Blank or whitespace-only entries are dropped, so ["a", " "] yields ["a"].
            val s = array.optString(i, "")
            if (s.isNotBlank()) out += s
        }
        return out
    }

    private fun read(context: Context): ClassicFormulaLibrary {
        val json = context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
        val obj = JSONObject(json)

        val prefaceObj = obj.optJSONObject("preface")
        val preface = FormulaPreface(
            title = prefaceObj?.optString("title", "") ?: "",
            rules = toStringList(prefaceObj?.optJSONArray("rules")),
            warnings = toStringList(prefaceObj?.optJSONArray("warnings")),
            defectNote = prefaceObj?.optString("defectNote", "") ?: "",
        )

        val groupsArr = obj.optJSONArray("groups")
        val groups = ArrayList<FormulaGroup>()
        if (groupsArr != null) {
            for (gi in 0 until groupsArr.length()) {
                // Non-object group entries are skipped, and a missing group id becomes an empty
                // string.
                val go = groupsArr.optJSONObject(gi) ?: continue
                val groupId = go.optString("id")
                val itemsArr = go.optJSONArray("items")
                val items = ArrayList<ClassicFormula>()
                if (itemsArr != null) {
                    for (ii in 0 until itemsArr.length()) {
                        // Non-object items are skipped, but ii still counts them, so fallback ids
                        // follow raw array positions: index 2 in group "g1" becomes "g1-2".
                        val fo = itemsArr.optJSONObject(ii) ?: continue
                        // 缺少 id 时以 "分组id-序号" 兜底
                        val itemId = fo.optString("id").ifBlank { "$groupId-$ii" }
                        items += ClassicFormula(
                            id = itemId,
                            no = fo.optInt("no"),
                            title = fo.optString("title"),
                            book = fo.optString("book"),
                            source = fo.optString("source"),
                            quote = fo.optString("quote"),
                            composition = fo.optString("composition"),
                            usage = fo.optString("usage"),
                            form = fo.optString("form"),
                        )
                    }
                }
                groups += FormulaGroup(
                    id = groupId,
                    name = go.optString("name"),
                    subtitle = go.optString("subtitle"),
                    items = items,
                )
            }
        }

        return ClassicFormulaLibrary(
            version = obj.optInt("version", 3),
            title = obj.optString("title"),
            authority = obj.optString("authority"),
            publishedAt = obj.optString("publishedAt"),
            sourceUrl = obj.optString("sourceUrl"),
            preface = preface,
            groups = groups,
        )
    }
}
