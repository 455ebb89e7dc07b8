/*
 * Bundles a follow-up, an encounter, the view model, a coroutine scope, many callbacks and the
 * list's mutable states into one object that fills a LazyListScope by calling preVisitList86.
 * Unlike the item and content wrappers, it takes no Composer or changed value, only the list
 * scope. The MutableState and MutableIntState fields are held by reference, so this object shares
 * them with whoever built it instead of keeping snapshots of their values.
 */
package com.vellatra.doctor.ui.feature.visit

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.Encounter
import com.vellatra.doctor.data.FollowUp
import com.vellatra.doctor.data.RemoteClinicalApi
import kotlinx.coroutines.CoroutineScope

class PreVisitListLambda86(
    val followUp: FollowUp,
    val encounter: Encounter,
    val onPlanClick: Function0<Unit>,
    val onFollowUpClick: Function0<Unit>,
    val count: Int,
    val onSaveClick: Function0<Unit>,
    val onDeleteClick: Function0<Unit>,
    val onAddClick: Function0<Unit>,
    val onItemSelected: Function1<RemoteClinicalApi.RemoteCareThread?, Unit>,
    val onDismiss: Function0<Unit>,
    val scope: CoroutineScope,
    val model: DoctorViewModel,
    val noteState: MutableState<String>,
    val planState: MutableState<String>,
    val dateState: MutableState<String>,
    val onRefresh: Function0<Unit>,
    val threadsState: MutableState<List<RemoteClinicalApi.RemoteCareThread>>,
    val messagesState: MutableState<List<String>>,
    val changesState: MutableState<List<String>>,
    val loadingState: MutableState<Boolean>,
    val errorState: MutableState<String>,
    val selectedState: MutableState<RemoteClinicalApi.RemoteCareThread>,
    val onSelectThread: Function1<RemoteClinicalApi.RemoteCareThread?, Unit>,
    val pageState: MutableIntState,
    val scrollState: State<Pair<Int?, Int?>>,
    val onOpenThread: Function0<Unit>,
    val onReply: Function1<Any?, Unit>,
    val onSend: Function0<Unit>,
    val onDraft: Function0<Unit>,
    val onClear: Function0<Unit>,
    val onEdit: Function0<Unit>,
    val onRemove: Function0<Unit>,
    val sheetState: MutableState<Any?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Field order is the argument order of preVisitList86, with the list scope added last; any
        // new field must be inserted at the matching position in both.
        preVisitList86(followUp, encounter, onPlanClick, onFollowUpClick, count, onSaveClick, onDeleteClick, onAddClick, onItemSelected, onDismiss, scope, model, noteState, planState, dateState, onRefresh, threadsState, messagesState, changesState, loadingState, errorState, selectedState, onSelectThread, pageState, scrollState, onOpenThread, onReply, onSend, onDraft, onClear, onEdit, onRemove, sheetState, listScope)
    }
}
