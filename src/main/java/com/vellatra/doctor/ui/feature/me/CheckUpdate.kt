/*
 * Manual update check reporting through Compose state: checking is cleared once AppUpdate.check
 * returns, then either message or pendingUpdate is set.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.BuildConfig
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.UpdateInfo

/**
 * 手动检查版本更新；没有新版本时提示已是最新。
 */
internal suspend fun checkForUpdate(
    checking: MutableState<Boolean>,
    message: MutableState<String?>,
    pendingUpdate: MutableState<UpdateInfo?>,
) {
    val info = AppUpdate.check()
    checking.value = false
    // A null result means there is no newer version, so only the text shows the current version
    // and pendingUpdate stays untouched.
    if (info == null) message.value = "已是最新版本 v${BuildConfig.VERSION_NAME}"
    else pendingUpdate.value = info
}
