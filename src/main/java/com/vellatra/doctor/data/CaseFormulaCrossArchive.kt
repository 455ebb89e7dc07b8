/*
 * Reads the bundled cross-table JSON on the IO dispatcher and maps its categories array into
 * CaseFormulaCross rows of name, mention count and formula-count pairs. Malformed entries are
 * skipped one by one rather than failing the whole load.
 */
package com.vellatra.doctor.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads `famous-cases/case-formula-cross.json`: per category, the formulas used with it.
 */
object CaseFormulaCrossArchive {
    private const val ASSET = "famous-cases/case-formula-cross.json"

    /** The cross rows, in asset order; categories without a formula list are skipped. */
    suspend fun load(context: Context): List<CaseFormulaCross> = withContext(Dispatchers.IO) {
        val root = JSONObject(AssetText.read(context, ASSET))
        // A root with no categories array yields an empty list instead of an error.
        val cats = root.optJSONArray("categories") ?: return@withContext emptyList()
        buildList {
            for (i in 0 until cats.length()) {
                val o = cats.optJSONObject(i) ?: continue
                // A category without a formulas array is dropped, but one with an empty array
                // still yields a row with no formulas.
                val forms = o.optJSONArray("formulas") ?: continue
                val fs = buildList {
                    for (j in 0 until forms.length()) {
                        // Each formula entry is a two-element array of name then count; missing
                        // elements fall back to the opt defaults rather than throwing.
                        val pair = forms.optJSONArray(j) ?: continue
                        add(pair.optString(0) to pair.optInt(1))
                    }
                }
                add(
                    CaseFormulaCross(
                        name = o.optString("name"),
                        mentions = o.optInt("mentions"),
                        formulas = fs,
                    ),
                )
            }
        }
    }

}
