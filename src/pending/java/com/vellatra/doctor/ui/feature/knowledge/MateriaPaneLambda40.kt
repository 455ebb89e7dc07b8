/*
 * Holds the captured values for the materia pane's sections and acts as a (LazyListScope) -> Unit
 * that hands them, with the scope given at call time, to addMateriaLazySections. Unlike
 * MateriaPaneLambda10 it carries Herb items and no isExpanded flag.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

import com.vellatra.doctor.data.Herb

/**
 * Lazy list sections of the materia pane, forwarded with their captured state.
 */
class MateriaPaneLambda40(
    val items: List<Herb>,
    val keyword: String,
    val onKeywordChange: (String) -> Unit,
    val expandedState: MutableState<Set<String>>,
    val selectedState: MutableState<Set<String>>,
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
     * Plain values are fixed at construction, whereas pageState, expandedState, selectedState and
     * clipboardTextState are the same holder objects on every call.
     */
    override fun invoke(scope: LazyListScope) {
        // The scope goes last, after all thirteen captured values in declaration order.
        addMateriaLazySections(
            items,
            keyword,
            onKeywordChange,
            expandedState,
            selectedState,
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
