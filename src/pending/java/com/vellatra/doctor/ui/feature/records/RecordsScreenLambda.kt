/*
 * Wraps recordsScreenContent in a composable lambda that takes only a Modifier, so callers can
 * hold the whole screen with its state already bound.
 */
package com.vellatra.doctor.ui.feature.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.VisitRecord

/**
 * Arguments are forwarded in the same order, with the modifier last; the records list is fixed
 * when this lambda is built.
 */
internal fun RecordsScreenLambda(
    recordsState: State<List<VisitRecord>>,
    viewModel: DoctorViewModel,
    onBack: () -> Unit,
    pageIndex: MutableIntState,
    query: MutableState<String>,
    records: List<VisitRecord>,
    selectedFilter: MutableState<String>,
    sortIndex: MutableIntState,
    selectionEnabled: Boolean,
    scrollIndex: MutableIntState,
    onOpenRecord: (String) -> Unit,
    showFilters: MutableState<Boolean>,
    selectionMode: MutableState<Boolean>,
    selected: MutableState<Set<String>>,
    showDialog: MutableState<Boolean>,
): @Composable (Modifier) -> Unit = { modifier ->
    recordsScreenContent(recordsState, viewModel, onBack, pageIndex, query, records, selectedFilter, sortIndex, selectionEnabled, scrollIndex, onOpenRecord, showFilters, selectionMode, selected, showDialog, modifier)
}
