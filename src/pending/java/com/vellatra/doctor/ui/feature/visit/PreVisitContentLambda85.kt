/*
 * Stores the full argument list of preVisitContent85 at construction and repeats the same call on
 * every invoke, exposing it as a function of a nullable Composer and an Int.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

class PreVisitContentLambda85(
    val model: DoctorViewModel,
    val label: String,
    val onAdd: Function0<Unit>,
    val onEdit: Function0<Unit>,
    val onDelete: Function0<Unit>,
    val onSave: Function0<Unit>,
    val onCancel: Function0<Unit>,
    val onClose: Function0<Unit>,
    val onConfirm: Function0<Unit>,
    val onReset: Function0<Unit>,
    val onSelectAll: Function0<Unit>,
    val onBack: Function0<Unit>,
    val onChange: Function1<Any?, Unit>,
    val onSelect: Function1<Any?, Unit>,
    val onShare: Function0<Unit>,
    val onPrint: Function0<Unit>,
    val onRefresh: Function0<Unit>,
    val onFilter: Function1<String?, Unit>,
    val onMore: Function0<Unit>,
    val selectedIndex: Int,
    val pageSize: Int,
    val tabIndex: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(
        composer: Composer?,
        changed: Int,
    ) {
        // The stored fields are passed in declaration order, followed by the caller's composer and
        // changed value as received; a field added here must appear at the matching position in
        // preVisitContent85.
        preVisitContent85(model, label, onAdd, onEdit, onDelete, onSave, onCancel, onClose, onConfirm, onReset, onSelectAll, onBack, onChange, onSelect, onShare, onPrint, onRefresh, onFilter, onMore, selectedIndex, pageSize, tabIndex, composer, changed)
    }
}
