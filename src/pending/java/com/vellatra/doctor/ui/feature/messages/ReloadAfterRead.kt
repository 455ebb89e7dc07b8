/*
 * Marks a thread read on the IO dispatcher, then calls careMessageScreenReload to refresh the
 * screen state for that thread.
 */
package com.vellatra.doctor.ui.feature.messages

import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reloadAfterRead(
    thread: RemoteClinicalApi.RemoteCareThread,
    vm: DoctorViewModel,
    scope: CoroutineScope,
    selectedId: MutableState<String>,
    loading: MutableState<Boolean>,
    unavailable: MutableState<Boolean>,
    threads: MutableState<List<RemoteClinicalApi.RemoteCareThread>>
) {
    // The read call finishes before the reload starts, because withContext suspends until it
    // returns.
    withContext(Dispatchers.IO) { vm.markCareThreadRead(thread.threadId) }
    careMessageScreenReload(scope, selectedId, loading, unavailable, vm, threads, thread.threadId, false)
}
