/*
 * Loads an entire asset as UTF-8 text, preferring a gzip-compressed copy when one exists.
 */
package com.vellatra.doctor.data

import android.content.Context
import java.util.zip.GZIPInputStream

/** 读 assets 文本：优先读取并解压 name.gz；无 .gz 时回退明文 name。 */
object AssetText {
    fun read(context: Context, name: String): String {
        // Opening a missing .gz asset throws, so runCatching turns that failure into null and the
        // plain-named asset is read instead.
        val gz = runCatching { context.assets.open("$name.gz") }.getOrNull()
        if (gz != null) gz.use { return GZIPInputStream(it).bufferedReader(Charsets.UTF_8).use { r -> r.readText() } }
        return context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
