/*
 * Bundles the cockpit list's state holders, view model and callbacks into one object that can
 * serve as LazyListScope content. Construction only captures these values, and each invocation
 * hands them, plus the receiving scope, to CockpitScreenList. Nothing is read or copied here, so
 * the MutableState fields stay shared with their creator, and writes made inside the list are
 * visible to it. The stored order must match CockpitScreenList's parameters exactly, since many
 * neighbouring fields share a type.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.lazy.LazyListScope
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsProfile
import com.vellatra.doctor.data.OpsReferral

/** Lazy list content that forwards its captured state to [CockpitScreenList]. */
class CockpitScreenListLambda(
    private val items: State<List<CockpitItem>>,
    private val profile: OpsProfile?,
    private val enabled: Boolean,
    private val onRefresh: Function0<Unit>,
    private val onSelectTier: Function1<String, Unit>,
    private val onSelectReason: Function1<String, Unit>,
    private val onOpenReferral: Function1<String, Unit>,
    private val onAdjust: Function1<String, Unit>,
    private val onDismiss: Function1<String, Unit>,
    private val title: String,
    private val onPlanAction: Function1<String, Unit>,
    private val onEdit: Function1<String, Unit>,
    private val onConfirm: Function1<String, Unit>,
    private val onCancel: Function0<Unit>,
    private val onItem: Function1<CockpitItem, Unit>,
    private val referralTier: MutableState<String>,
    private val referralReason: MutableState<String>,
    private val referralOpen: MutableState<Boolean>,
    private val model: DoctorViewModel,
    private val dialog: MutableState<String?>,
    private val referrals: MutableState<List<OpsReferral>>,
    private val referralResult: MutableState<String?>,
    private val onRetry: Function0<Unit>,
    private val adjustReason: MutableState<String>,
    private val adjustOpen: MutableState<Boolean>,
    private val adjustResult: MutableState<String?>,
) : Function1<LazyListScope, Unit> {
    /**
     * p0 is the builder scope supplied by the lazy list. It goes last, as CockpitScreenList
     * expects, and this method does no work of its own.
     */
    override operator fun invoke(p0: LazyListScope) {
        // The arguments are positional. onSelectTier, onSelectReason, onOpenReferral, onAdjust,
        // onDismiss, onPlanAction, onEdit and onConfirm are all String callbacks, and
        // referralTier, referralReason and adjustReason are all MutableState<String>. Swapping any
        // two of these still compiles but wires the wrong action or field.
        CockpitScreenList(
            items,
            profile,
            enabled,
            onRefresh,
            onSelectTier,
            onSelectReason,
            onOpenReferral,
            onAdjust,
            onDismiss,
            title,
            onPlanAction,
            onEdit,
            onConfirm,
            onCancel,
            onItem,
            referralTier,
            referralReason,
            referralOpen,
            model,
            dialog,
            referrals,
            referralResult,
            onRetry,
            adjustReason,
            adjustOpen,
            adjustResult,
            p0
        )
    }
}
