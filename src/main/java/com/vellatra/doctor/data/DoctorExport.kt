/*
 * Builds the CSV in memory, then writes it through MediaStore to a public Downloads subfolder on
 * Android 10+, or to the app's external files folder below that.
 */
package com.vellatra.doctor.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出 CSV 到 公共「下载/青禾医馆」目录（Android 10+ 用 MediaStore，更低版本写入应用外部目录）。
 * 返回展示用路径；失败返回 null。
 */
object DoctorExport {
    fun exportCsv(context: Context, baseName: String, header: List<String>, rows: List<List<String>>): String? {
        // No file is made without data rows, even when a header is given.
        if (rows.isEmpty()) return null
        // Kotlin's toByteArray and writeText encode UTF-8 by default, matching this BOM.
        val sb = StringBuilder("\uFEFF")          // UTF-8 BOM
        sb.append(header.joinToString(",") { cell(it) }).append('\n')
        rows.forEach { r -> sb.append(r.joinToString(",") { cell(it) }).append('\n') }
        val csv = sb.toString()
        // With minute precision, two exports of one base name in the same minute share a name, and
        // on the older path the second overwrites the first.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date())
        val name = "${baseName}_$stamp.csv"
        // Any thrown exception yields null rather than propagating.
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/csv")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/青禾医馆")
                }
                val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: return null
                context.contentResolver.openOutputStream(uri)?.use { it.write(csv.toByteArray()) } ?: return null
                "下载/青禾医馆/$name"
            } else {
                // The mkdirs result is ignored; a failed write throws and so becomes null.
                val dir = File(context.getExternalFilesDir(null), "exports").apply { mkdirs() }
                val f = File(dir, name); f.writeText(csv); f.absolutePath
            }
        }.getOrNull()
    }

    /**
     * Quotes only cells holding a comma, quote or newline, doubling inner quotes: a"b becomes
     * "a""b".
     */
    private fun cell(v: String): String =
        if (v.any { it == ',' || it == '"' || it == '\n' }) "\"${v.replace("\"", "\"\"")}\"" else v
}
