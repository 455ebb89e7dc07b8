/*
 * Reads the bundled knowledge-overview.json asset and builds one OverviewModule for each entry of
 * its modules array. Any exception during reading or parsing produces an empty list instead of an
 * error.
 */
package com.vellatra.doctor.ui.feature.knowledge

import android.content.Context
import org.json.JSONObject

/**
 * 从 asset 读取知识库总览数据；读取或解析失败时返回空列表。
 */
internal fun loadOverviewModules(context: Context): List<OverviewModule> = runCatching {
    // use closes the reader even if readText throws.
    val text = context.assets.open("knowledge-overview.json").bufferedReader().use { it.readText() }
    val root = JSONObject(text)
    // A missing or non-array modules field returns an empty list without throwing.
    val array = root.optJSONArray("modules") ?: return@runCatching emptyList()
    List(array.length()) { index ->
        val item = array.getJSONObject(index)
        OverviewModule(
            tab = item.optInt("tab"),
            name = item.optString("name"),
            count = item.optInt("count"),
            source = item.optString("source"),
        )
    }
}.getOrDefault(emptyList())
