package com.vellatra.doctor.ui.feature.patients

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Downloads the attachment, stores it in the cache and hands it to a viewer app.
private fun openAttachment(scope: CoroutineScope, model: DoctorViewModel, context: Context,
                           message: MutableState<String?>, attachment: RemoteClinicalApi.RemoteAttachment) {
    scope.launch {
        val fetched = withContext(Dispatchers.IO) { model.fetchAttachmentBinary(attachment) }
        fetched.onSuccess { file ->
            runCatching {
                val dir = File(context.cacheDir, "shared").apply { mkdirs() }
                // Only the last path segment of the server-supplied name is kept, so the copy
                // always lands directly in the shared cache folder. A later attachment with the
                // same name overwrites it.
                val out = File(dir, File(file.name).name).also { it.writeBytes(file.bytes) }
                // The authority must match the app's FileProvider. A directory that provider does
                // not expose throws here, and the error is reported through onFailure below.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
                val view = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, file.mime)
                    // The viewer app gets read access only through this grant on the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(view)
            }.onFailure { message.value = "打开失败：${it.message ?: "未找到可打开该文件的应用"}" }
        }.onFailure { message.value = it.message }
    }
}

private fun metricLabel(metric: String): String = when (metric) {
    "hr" -> "心率"; "blood_pressure" -> "血压"; "spo2" -> "血氧"; "hrv" -> "HRV"
    "temp" -> "体温"; "steps" -> "步数"; "sleep_summary" -> "睡眠时长"; "stress" -> "压力指数"
    "met" -> "运动强度"; "blood_sugar" -> "血糖（推算）"; else -> metric
}

private fun formatMetric(metric: String, value: String?, unit: String?): String {
    if (value.isNullOrBlank()) return "—"
    val u = when (metric) {
        "hr" -> " bpm"; "spo2" -> "%"; "temp" -> " ℃"; "steps" -> " 步"
        "hrv" -> " ms"; "blood_pressure" -> " mmHg"; "sleep_summary" -> " h"
        "blood_sugar" -> " mmol/L"
        else -> if (unit != null) " $unit" else ""
    }
    if (metric == "sleep_summary") {
        // The sleep value is in minutes, for example 450 becomes "7.5 h". A non-numeric value is
        // shown raw with a minutes suffix.
        val n = value.toDoubleOrNull()?.let { it / 60.0 }
        return if (n != null) String.format("%.1f h", n) else "$value 分钟"
    }
    return "$value$u"
}

private fun severityLabel(severity: String): String = when (severity) {
    "severe" -> "严重"; "moderate" -> "中等"; "mild" -> "轻微"; else -> severity
}

private fun safetyStatusLabel(status: String): String = when (status) {
    "closed" -> "已闭环"; "reviewing" -> "专业处理中"; "reported" -> "已上报待受理"; else -> status
}

private fun reviewLabel(status: String): String = when (status) {
    "pending" -> "待审方"; "approved" -> "审方通过"; "returned" -> "审方退回"; "rejected" -> "审方拒绝"; else -> status
}

/**
 * Unknown statuses get a fixed fallback label instead of the raw value.
 */
private fun encounterStatusLabel(status: String): String = when (status) {
    "pending", "submitted" -> "待接诊"; "accepted" -> "接诊中"; "signed" -> "已签署"
    "referred" -> "已转诊"; "closed" -> "已关闭"; "cancelled" -> "已取消"; "follow_up" -> "随访中"
    else -> "待处理"
}

private fun formatSize(bytes: Int): String = when {
    // For example, 1572864 bytes shows as "1.5 MB" and 2048 as "2 KB".
    bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / 1024f / 1024f)
    bytes >= 1024 -> String.format("%.0f KB", bytes / 1024f)
    else -> "$bytes B"
}
