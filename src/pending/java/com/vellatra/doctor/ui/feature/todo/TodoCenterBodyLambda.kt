package com.vellatra.doctor.ui.feature.todo

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.vellatra.doctor.core.session.DoctorViewModel

class TodoCenterBodyLambda(
    val overdue: List<*>,
    val selectedIndex: Int,
    val pending: List<*>,
    val urgent: List<*>,
    val followUp: List<*>,
    val completed: List<*>,
    val viewModel: DoctorViewModel,
    val onSelectTab: Function1<*, *>,
    val tabs: List<*>,
    val onFilterChange: Function1<*, *>,
    val filters: List<*>,
    val onRefresh: Function0<*>,
    val refreshState: State<*>,
    val onOpenDetail: Function0<*>,
    val onOpenList: Function0<*>,
    val onOpenSettings: Function0<*>,
    val pageCount: Int,
    val onDismiss: Function0<*>,
) : Function3<Modifier, Composer, Int, Any> {
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int): Any {
        return todoCenterBody(overdue, selectedIndex, pending, urgent, followUp, completed, viewModel, onSelectTab, tabs, onFilterChange, filters, onRefresh, refreshState, onOpenDetail, onOpenList, onOpenSettings, pageCount, onDismiss, modifier, composer, changed)
    }
}
