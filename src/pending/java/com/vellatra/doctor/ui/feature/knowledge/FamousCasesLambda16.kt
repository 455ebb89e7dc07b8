/*
 * Holds the values the case list's LazyListScope content needs: source lists, lookup maps, mutable
 * UI state, the clipboard and the open-case callback. Each call forwards them unchanged, with the
 * scope, to famousCasesLambda16Body. Plain values such as total, pendingState and enabled are
 * fixed when the object is built. The MutableState fields let the body read and write current
 * state.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import com.vellatra.doctor.data.FamousCase
import com.vellatra.doctor.data.FamousCaseGroup

/** `FamousCasesScreen` 中 LazyColumn 的内容 lambda：`LazyListScope.() -> Unit`。 */
class FamousCasesLambda16(
    private val cases: List<FamousCase>,
    private val groups: MutableState<String?>,
    private val counts: List<String>,
    private val countsState: MutableState<*>,
    private val selectedData: List<FamousCase>,
    private val lookup: Map<String, Int>,
    private val query: Map<String, String>,
    private val total: Int,
    private val tab: MutableState<String>,
    private val expandedState: MutableIntState,
    private val pendingState: Int,
    private val page: MutableState<String>,
    private val shownState: MutableState<Boolean>,
    private val selectedState: MutableState<List<FamousCaseGroup>>,
    private val filterState: MutableState<*>,
    private val enabled: Boolean,
    private val detailState: MutableState<*>,
    private val orderedCases: State<Boolean>,
    private val indexState: MutableIntState,
    private val bound: MutableState<String?>,
    private val clipboard: ClipboardManager,
    private val onOpenCase: (String) -> Unit,
) :
    Function1<LazyListScope, Unit> {
    /**
     * The argument order must match the body's parameter list. Several fields share a type, such
     * as cases and selectedData, or tab and page. Swapping them would still compile but would pass
     * the wrong value.
     */
    override fun invoke(lazyListScope: LazyListScope): Unit =
        famousCasesLambda16Body(
            cases,
            groups,
            counts,
            countsState,
            selectedData,
            lookup,
            query,
            total,
            tab,
            expandedState,
            pendingState,
            page,
            shownState,
            selectedState,
            filterState,
            enabled,
            detailState,
            orderedCases,
            indexState,
            bound,
            clipboard,
            onOpenCase,
            lazyListScope,
        )
}
