/*
 * Runs the refresh, then clears the flag in finally. Exceptions still propagate after the reset.
 */
package com.vellatra.doctor.core.design

import androidx.compose.runtime.MutableState

/** 无论 [onRefresh] 正常结束还是抛出，都在 finally 中收起转圈。 */
suspend fun pullRefreshAction(onRefresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    try {
        onRefresh()
    } finally {
        refreshing.value = false
    }
}
