/*
 * Supplies a JSON helper the herb loader uses to read string arrays into lists.
 */
@file:JvmName("HerbArchiveKt")

package com.vellatra.doctor.data

import org.json.JSONObject

/** 读取字符串数组，跳过空白项；键不存在时返回空列表。 */
internal fun JSONObject.optStringList(name: String): List<String> {
    val array = optJSONArray(name) ?: return emptyList()
    return buildList { for (j in 0 until array.length()) array.optString(j).takeIf { it.isNotBlank() }?.let(::add) }
}
