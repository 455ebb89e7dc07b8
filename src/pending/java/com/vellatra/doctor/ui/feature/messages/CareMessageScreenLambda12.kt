/*
 * Packages one thread's selection, loading, messaging and coroutine state into a function object
 * that takes a LazyListScope. Calling it hands every captured value, plus the receiving list
 * scope, to buildCareThreadList. Each instance is tied to the single thread and index it was built
 * with.
 */
package com.vellatra.doctor.ui.feature.messages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

import kotlinx.coroutines.CoroutineScope

internal class CareMessageScreenLambda12(
    private val thread: RemoteClinicalApi.RemoteCareThread,
    private val selectedId: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val index: Int,
    private val scope: CoroutineScope,
    private val vm: DoctorViewModel,
    private val unavailable: MutableState<Boolean>,
    private val threads: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
    private val text: MutableState<String>,
    private val selectedTemplate: MutableState<String>,
    private val notice: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val extra: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    /**
     * The list scope goes last; the other arguments keep their constructor order.
     */
    override fun invoke(p1: LazyListScope) {
        buildCareThreadList(thread, selectedId, loading, index, scope, vm, unavailable, threads, text, selectedTemplate, notice, sending, extra, p1)
    }
}
