/*
 * Bundles the list screen's nodes, state holders and callbacks into a function object that, when
 * invoked with a LazyListScope, hands all of them to buildCareNetworkList.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.CareNode
import com.vellatra.doctor.data.OpsSlotPlan

import kotlinx.coroutines.CoroutineScope

/**
 * The constructor arguments are stored as references and reused on every invocation, so the
 * mutable states are shared with any other holder of them.
 */
internal class CareNetworkScreenLambda21(
    private val items: List<CareNode>,
    private val selection: State<List<String>>,
    private val scope: CoroutineScope,
    private val model: DoctorViewModel,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val plan: MutableState<OpsSlotPlan?>,
    private val expanded: MutableState<Boolean>,
    private val filter: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
    private val onSelect: (List<String>) -> Unit,
    private val onBack: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * The receiving scope goes in as `$this$LazyColumn`; every other argument is forwarded by name
     * from the constructor.
     */
    override fun invoke(p1: LazyListScope): Unit = buildCareNetworkList(
        items = items,
        selection = selection,
        scope = scope,
        model = model,
        loading = loading,
        message = message,
        plan = plan,
        expanded = expanded,
        filter = filter,
        selected = selected,
        onSelect = onSelect,
        onBack = onBack,
        `$this$LazyColumn` = p1,
    )
}
