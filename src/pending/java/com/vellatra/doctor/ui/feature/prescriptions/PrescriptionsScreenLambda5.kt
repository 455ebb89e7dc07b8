/*
 * Packs the prescriptions screen's state, view model, paging values and dialog flags into a
 * three-argument function object. When invoked, it casts its arguments to a Modifier, a Composer
 * and an Int, passes them after the stored values to prescriptionsScreenLambda, and returns that
 * result.
 */
package com.vellatra.doctor.ui.feature.prescriptions

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * The plain values (prescriptions, pageSize, totalCount, maxPage, loading) are fixed when this
 * object is built, while the MutableState and MutableIntState holders reflect any later writes.
 */
class PrescriptionsScreenLambda5(private val state: State<*>,
    private val model: DoctorViewModel,
    private val pageIndex: MutableIntState,
    private val query: MutableState<*>,
    private val prescriptions: List<*>,
    private val expandedIndex: MutableIntState,
    private val scrollIndex: MutableIntState,
    private val pageSize: Int,
    private val totalCount: Int,
    private val maxPage: Int,
    private val loading: Boolean,
    private val selectionMode: MutableState<*>,
    private val selected: MutableState<*>,
    private val showDialog: MutableState<*>,
    private val pendingDelete: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The arguments must arrive as Modifier, Composer and Int, in that order, because any other
     * type makes a cast throw ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        return prescriptionsScreenLambda(state, model, pageIndex, query, prescriptions, expandedIndex, scrollIndex, pageSize, totalCount, maxPage, loading, selectionMode, selected, showDialog, pendingDelete, p1 as Modifier, p2 as Composer, p3 as Int)
    }
}
