/*
 * Shows an in-app update prompt that downloads, verifies and installs the newer build described by
 * info. Four remembered values drive it: downloading, ready, message and downloadId. The confirm
 * button takes one of three paths. It installs a file that is already on disk, opens the
 * install-permission screen, or starts a download and stores its id. Setting downloadId starts a
 * polling effect that verifies the finished file and then tries to install it. While a download
 * runs, the dialog cannot be dismissed and the skip and later buttons are hidden.
 */
package com.vellatra.doctor.ui.feature.update

import android.app.DownloadManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.vellatra.doctor.BuildConfig
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.UpdateInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun AppUpdateDialog(
    info: UpdateInfo,
    onDismiss: () -> Unit,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    var downloading by remember { mutableStateOf(false) }
    // Seeded from whether a file for this versionCode already exists, so a dialog shown after an
    // earlier download offers install straight away.
    var ready by remember {
        mutableStateOf(AppUpdate.apkFile(context, info.versionCode).exists())
    }
    var message by remember { mutableStateOf<String?>(null) }
    var downloadId by remember { mutableStateOf<Long?>(null) }

    // Polls the running download until it succeeds or fails.
    LaunchedEffect(downloadId) {
        // A null id means no download has started; the effect restarts whenever downloadId
        // changes, cancelling any earlier loop.
        val id = downloadId ?: return@LaunchedEffect
        while (isActive) {
            // The wait comes before each check, so the status is read roughly every 800 ms;
            // statuses other than success and failure fall through and the loop continues.
            delay(800)
            when (AppUpdate.downloadStatus(context, id)) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    downloading = false
                    // On a failed check, ready goes false, so the button reads update again and
                    // the next tap starts a fresh download.
                    if (!AppUpdate.verifyApk(context, info)) {
                        ready = false
                        message = "更新包签名校验失败，已删除；请从机构渠道重新下载。"
                    } else {
                        ready = true
                        message = "下载完成，正在打开安装器…"
                        // A false result is treated as missing install permission; ready stays
                        // true, so the next tap takes the install branch.
                        if (!AppUpdate.install(context, info)) {
                            message = "请在系统设置中允许本应用安装应用，再点「立即安装」。"
                        }
                    }
                    return@LaunchedEffect
                }
                DownloadManager.STATUS_FAILED -> {
                    downloading = false
                    message = "下载失败，请检查网络后重试。"
                    return@LaunchedEffect
                }
            }
        }
    }

    // Back and outside taps are ignored while downloading, because closing the dialog would cancel
    // the polling effect.
    SecureAlertDialog(
        onDismissRequest = { if (!downloading) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = {
                    if (downloading) return@TextButton
                    if (ready || AppUpdate.apkFile(context, info.versionCode).exists()) {
                        // The file is verified again on every install tap, not only after a
                        // download, and this branch also runs when ready is false but the file
                        // exists.
                        if (!AppUpdate.verifyApk(context, info)) {
                            ready = false
                            message = "更新包签名校验失败，已删除；请从机构渠道重新下载。"
                            return@TextButton
                        }
                        ready = true
                        if (!AppUpdate.install(context, info)) {
                            message = "请在系统设置中允许本应用安装应用，再点「立即安装」。"
                        }
                        return@TextButton
                    }
                    if (!AppUpdate.canInstall(context)) {
                        // Permission is checked before the download rather than after it, and the
                        // user is told to return and tap again.
                        AppUpdate.openInstallPermission(context)
                        message = "已打开授权页；允许后返回，再点「立即更新」。"
                        return@TextButton
                    }
                    message = null
                    val id = runCatching { AppUpdate.download(context, info) }.getOrNull()
                    if (id == null) {
                        // An exception from download is caught by runCatching and handled the same
                        // as a null id.
                        message = "无法开始下载，请稍后重试。"
                    } else {
                        // Assigning downloadId is what launches the polling effect above.
                        downloading = true
                        downloadId = id
                    }
                },
            ) {
                Text(
                    when {
                        // Downloading takes precedence over ready when choosing the label.
                        downloading -> "正在下载…"
                        ready -> "立即安装"
                        else -> "立即更新"
                    },
                )
            }
        },
        dismissButton = {
            Row {
                // An empty Row stays in place while downloading, so no button can skip or dismiss
                // mid-download.
                if (!downloading) {
                    TextButton(onClick = onSkip) { Text("跳过此版本") }
                    TextButton(onClick = onDismiss) { Text("稍后") }
                }
            }
        },
        title = { Text("发现新版本 v${info.versionName}") },
        text = {
            Column {
                Text(
                    "当前 v${BuildConfig.VERSION_NAME}",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "更新内容",
                    color = DoctorPalette.ink,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(4.dp))
                // A blank changelog gets a default text, and long text is capped at 220 dp and
                // scrolls.
                Text(
                    info.changelog.ifBlank { "本次更新包含体验修复与数据更新。" },
                    color = DoctorPalette.inkSoft,
                    modifier = Modifier
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only shown when set; starting a new download resets it to null, clearing the
                // previous notice.
                message?.let { text ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text,
                        color = DoctorPalette.gold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "更新包来自 downloads.example，安装时系统会再次确认；下载与安装不会上传本地病历。",
                    color = DoctorPalette.inkFaint,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
    )
}
