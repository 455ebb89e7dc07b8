/*
 * Reads a categories file and five tool files from the app's bundled assets, turns their JSON into
 * catalog objects and keeps the result in memory. load returns the cached catalog if there is one;
 * otherwise it runs parse on the IO dispatcher. parse reads the categories first, then each tool
 * file, and hands every tool object to parseTool, which calls parseScale, parseCalculator or
 * parseReference for whichever nested objects are present. Malformed or incomplete entries are
 * skipped, but a missing asset or invalid top-level JSON throws out of load. peek only reads the
 * cache and never loads.
 */
package com.vellatra.doctor.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 临床工具档案加载器：assets/clinical-tools/ 目录下的 scales/calculators/references/safety/guidelines。
 *
 * 加载后缓存到内存，单例访问。
 */
object ClinicalToolArchive {
    /**
     * readAsset prefixes every file name with this folder, so all six files must sit under
     * assets/clinical-tools.
     */
    private const val DIR = "clinical-tools"
    private const val CATEGORIES = "categories.json"
    /**
     * sortedWith is a stable sort, so tools that share both a category position and a name keep
     * this file order.
     */
    private val TOOL_FILES =
        listOf("scales.json", "calculators.json", "references.json", "safety.json", "guidelines.json")

    @Volatile private var cached: ClinicalToolCatalog? = null

    /** 异步加载（仅首次执行 IO，后续直接返回内存缓存） */
    suspend fun load(context: Context): ClinicalToolCatalog {
        // If a previous parse threw, cached is still null, so the next call tries the whole load
        // again.
        cached?.let { return it }
        val catalog = withContext(Dispatchers.IO) { parse(context) }
        cached = catalog
        return catalog
    }

    /** 同步非阻塞访问（已加载才返回，未加载返回 null） */
    fun peek(): ClinicalToolCatalog? = cached

    /**
     * categories.json must exist and hold a JSON object; otherwise the exception propagates to the
     * caller of load.
     */
    private fun parse(context: Context): ClinicalToolCatalog {
        val catRaw = readAsset(context, CATEGORIES)
        val catObj = JSONObject(catRaw)

        val categories = mutableListOf<ClinicalToolCategory>()
        // Without a "categories" array the list is empty, every tool gets sort key 99, and the
        // order falls back to name alone.
        val catArr = catObj.optJSONArray("categories") ?: JSONArray()
        for (i in 0 until catArr.length()) {
            val o = catArr.optJSONObject(i) ?: continue
            val id = o.optString("id")
            // Categories without an id are dropped because the sort below matches tools only by
            // category id.
            if (id.isBlank()) continue
            categories.add(
                ClinicalToolCategory(
                    id = id,
                    name = o.optString("name"),
                    subtitle = o.optString("subtitle"),
                    description = o.optString("description"),
                ),
            )
        }

        val tools = mutableListOf<ClinicalTool>()
        for (file in TOOL_FILES) {
            val raw = readAsset(context, file)
            val root = JSONObject(raw)
            // A tool file without a "tools" array adds nothing, but the file must still exist and
            // parse as an object.
            val arr = root.optJSONArray("tools") ?: continue
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                parseTool(o)?.let { tools.add(it) }
            }
        }

        // 稳定排序：按分类顺序（未知分类排在最后）+ 工具名称
        val sorted = tools.sortedWith(
            compareBy<ClinicalTool> { t ->
                val idx = categories.indexOfFirst { it.id == t.category }
                // Example: with categories [scales, calculators], a "calculators" tool gets key 1
                // and an unknown "misc" tool gets 99, so it sorts after both. A known category at
                // index 99 or higher would share a slot with unknown ones.
                if (idx < 0) 99 else idx
            }.thenBy { it.name },
        )

        // version and updatedAt come from categories.json and are empty strings when the keys are
        // absent.
        return ClinicalToolCatalog(
            version = catObj.optString("version"),
            updatedAt = catObj.optString("updatedAt"),
            categories = categories,
            tools = sorted,
        )
    }

    /**
     * A blank id, category or kind returns null, and parse drops that tool. Each nested spec is
     * built only if its object is present, so a tool may carry none, one or several of them.
     */
    private fun parseTool(o: JSONObject): ClinicalTool? {
        val id = o.optString("id")
        val category = o.optString("category")
        val kind = o.optString("kind")
        if (id.isBlank() || category.isBlank() || kind.isBlank()) return null

        val scaleJson = o.optJSONObject("scale")
        val calcJson = o.optJSONObject("calculator")
        val refJson = o.optJSONObject("reference")

        return ClinicalTool(
            id = id,
            category = category,
            name = o.optString("name"),
            subtitle = o.optString("subtitle"),
            keywords = toStringList(o.optJSONArray("keywords")),
            kind = kind,
            summary = o.optString("summary"),
            source = o.optString("source"),
            note = o.optString("note"),
            scale = scaleJson?.let { parseScale(it) },
            calculator = calcJson?.let { parseCalculator(it) },
            reference = refJson?.let { parseReference(it) },
        )
    }

    private fun parseScale(o: JSONObject): ScaleSpec {
        // Every item that brings no options of its own reuses this shared list.
        val defaultOpts = parseOptions(o.optJSONArray("defaultOptions"))
        val items = mutableListOf<ScaleItem>()
        val itemsArr = o.optJSONArray("items") ?: JSONArray()
        for (i in 0 until itemsArr.length()) {
            val item = itemsArr.optJSONObject(i) ?: continue
            // The fallback id counts positions in the raw array, skipped entries included, so the
            // third entry with no id becomes "q3".
            val itemId = item.optString("id").ifBlank { "q${i + 1}" }
            val options =
                item.optJSONArray("options")?.let { arr -> parseOptions(arr) } ?: emptyList()
            // Weight defaults to 1, and lower values are raised to 1, so 0 or -2 both become 1.
            // Both a missing and an empty options array fall back to defaultOptions.
            items.add(
                ScaleItem(
                    id = itemId,
                    text = item.optString("text"),
                    weight = item.optInt("weight", 1).coerceAtLeast(1),
                    options = if (options.isEmpty()) defaultOpts else options,
                ),
            )
        }
        // totalLabel falls back to "总分" when the key is absent.
        return ScaleSpec(
            instruction = o.optString("instruction"),
            totalLabel = o.optString("totalLabel", "总分"),
            items = items,
            bands = parseBands(o.optJSONArray("bands")),
            criticalItems = parseCritical(o.optJSONArray("criticalItems")),
        )
    }

    private fun parseCalculator(o: JSONObject): CalculatorSpec {
        val inputs = mutableListOf<CalcInput>()
        val arr = o.optJSONArray("inputs") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val input = arr.optJSONObject(i) ?: continue
            // min and max go through optDoubleOrNull so that a missing bound stays null rather
            // than becoming 0. A missing type becomes "number" and a missing step becomes 1.0.
            inputs.add(
                CalcInput(
                    key = input.optString("key"),
                    label = input.optString("label"),
                    unit = input.optString("unit"),
                    type = input.optString("type", "number"),
                    options = parseCalcOptions(input.optJSONArray("options")),
                    min = optDoubleOrNull(input, "min"),
                    max = optDoubleOrNull(input, "max"),
                    step = input.optDouble("step", 1.0),
                    placeholder = input.optString("placeholder"),
                    defaultValue = input.optString("defaultValue"),
                ),
            )
        }
        // Without these keys, the result is shown with one decimal place under the label "结果".
        return CalculatorSpec(
            formula = o.optString("formula"),
            formulaText = o.optString("formulaText"),
            resultLabel = o.optString("resultLabel", "结果"),
            resultUnit = o.optString("resultUnit"),
            decimals = o.optInt("decimals", 1),
            inputs = inputs,
            bands = parseBands(o.optJSONArray("bands")),
        )
    }

    private fun parseReference(o: JSONObject): ReferenceSpec {
        val sections = mutableListOf<ReferenceSection>()
        val arr = o.optJSONArray("sections") ?: JSONArray()
        // Sections and rows that are not JSON objects are skipped. A section with no rows array
        // still appears, with an empty row list.
        for (i in 0 until arr.length()) {
            val sec = arr.optJSONObject(i) ?: continue
            val rows = mutableListOf<ReferenceRow>()
            val rowsArr = sec.optJSONArray("rows") ?: JSONArray()
            for (j in 0 until rowsArr.length()) {
                val r = rowsArr.optJSONObject(j) ?: continue
                rows.add(
                    ReferenceRow(
                        name = r.optString("name"),
                        value = r.optString("value"),
                        unit = r.optString("unit"),
                        note = r.optString("note"),
                    ),
                )
            }
            sections.add(
                ReferenceSection(
                    title = sec.optString("title"),
                    rows = rows,
                ),
            )
        }
        return ReferenceSpec(
            sections = sections,
            note = o.optString("note"),
        )
    }

    /**
     * A null array gives an empty list, and a missing score counts as 0.
     */
    private fun parseOptions(arr: JSONArray?): List<ScaleOption> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ScaleOption>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(ScaleOption(label = o.optString("label"), score = o.optInt("score", 0)))
        }
        return out
    }

    /**
     * Both label and value are kept as strings, even when the JSON holds numbers.
     */
    private fun parseCalcOptions(arr: JSONArray?): List<CalcOption> {
        if (arr == null) return emptyList()
        val out = mutableListOf<CalcOption>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(CalcOption(label = o.optString("label"), value = o.optString("value")))
        }
        return out
    }

    private fun parseBands(arr: JSONArray?): List<ScoreBand> {
        if (arr == null) return emptyList()
        val out = mutableListOf<ScoreBand>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // A missing min or max becomes 0.0, so a band that has neither key covers only the
            // score 0. A missing tone becomes "neutral".
            val min = o.optDouble("min", 0.0)
            val max = o.optDouble("max", 0.0)
            out.add(
                ScoreBand(
                    min = min,
                    max = max,
                    label = o.optString("label"),
                    tone = o.optString("tone", "neutral"),
                    advice = o.optString("advice"),
                ),
            )
        }
        return out
    }

    private fun parseCritical(arr: JSONArray?): List<CriticalItem> {
        if (arr == null) return emptyList()
        val out = mutableListOf<CriticalItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                CriticalItem(
                    itemId = o.optString("itemId"),
                    threshold = o.optInt("threshold", 1),
                    message = o.optString("message"),
                ),
            )
        }
        return out
    }

    /**
     * use closes the reader even when reading throws, and the whole file is decoded as UTF-8 into
     * one string.
     */
    private fun readAsset(context: Context, name: String): String =
        context.assets.open("$DIR/$name").bufferedReader(Charsets.UTF_8).use { it.readText() }

    private fun toStringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) {
            // Non-string values are coerced to text, and blank or missing entries are dropped from
            // the keyword list.
            val s = arr.optString(i)
            if (s.isNotBlank()) out.add(s)
        }
        return out
    }

    private fun optDoubleOrNull(o: JSONObject, key: String): Double? {
        // Returns null when the key is absent or holds JSON null. A value that is present but not
        // numeric comes back from optDouble as NaN.
        if (o.isNull(key) || !o.has(key)) return null
        return o.optDouble(key)
    }
}
