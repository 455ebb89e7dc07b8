/*
 * Packs the captured values of the materia lazy list into one object usable as a (LazyListScope)
 * -> Unit, and on each call passes them, with the scope supplied at that moment, to
 * addMateriaLazyList.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.vellatra.doctor.data.Herb

/**
 * Lazy list content of the materia pane, forwarded with its captured state.
 */
class MateriaPaneLambda10(
    val items: List<String>,
    val keyword: String,
    val onKeywordChange: (String) -> Unit,
    val expandedState: MutableState<Set<String>>,
    val selectedState: MutableState<Set<String>>,
    val isExpanded: Boolean,
    val groups: List<Pair<String, List<Herb>>>,
    val names: List<String>,
    val pageState: MutableIntState,
    val onPageChange: (Int) -> Unit,
    val keys: Set<String>,
    val onCopy: (String) -> Unit,
    val clipboardTextState: MutableState<String?>,
    val clipboardManager: ClipboardManager
) : (LazyListScope) -> Unit {
    /**
     * Plain values such as keyword and isExpanded stay as they were when this object was built,
     * while the state holders are shared by reference and reflect later changes.
     */
    override fun invoke(scope: LazyListScope) {
        // Arguments follow property declaration order with the scope last, so any reordering must
        // be matched on both sides.
        addMateriaLazyList(
            items,
            keyword,
            onKeywordChange,
            expandedState,
            selectedState,
            isExpanded,
            groups,
            names,
            pageState,
            onPageChange,
            keys,
            onCopy,
            clipboardTextState,
            clipboardManager,
            scope
        )
    }
}
