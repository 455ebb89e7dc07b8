/*
 * Captures the state a single case-list item needs as a Function3 and forwards it to
 * famousCasesLambda35Body with the item scope, composer and change flags. Most fields are typed
 * with star projections, so the body receives them without element types.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** `FamousCasesScreen` 中 LazyColumn 条目内容 lambda：`Function3<LazyItemScope, Composer, Int, Unit>`。 */
class FamousCasesLambda35(
    private val rows: List<*>,
    private val rowsState: MutableState<*>,
    private val groups: List<*>,
    private val lookup: Map<*, *>,
    private val query: Map<*, *>,
    private val total: Int,
    private val tab: MutableState<*>,
    private val expandedState: MutableIntState,
    private val pendingState: Int,
    private val page: MutableState<*>,
    private val shownState: MutableState<*>,
    private val selectedState: MutableState<*>,
    private val filterState: MutableState<*>,
    private val selectedData: List<*>,
    private val enabled: Boolean,
    private val detailState: MutableState<*>,
) :
    Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * The sixteen captured values come first, followed by scope, composer and changed. rowsState,
     * tab, page and other MutableState<*> fields share one type, so only their position tells them
     * apart.
     */
    override fun invoke(
        scope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ): Unit = famousCasesLambda35Body(
        rows,
        rowsState,
        groups,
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
        selectedData,
        enabled,
        detailState,
        scope,
        composer,
        changed,
    )
}
