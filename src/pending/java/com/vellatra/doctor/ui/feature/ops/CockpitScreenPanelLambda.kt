/*
 * Holds the panel's view model, title and callbacks so CockpitScreenPanel can be passed as
 * composable content. Each invocation receives a Composer and an int and calls CockpitScreenPanel
 * with every captured value followed by those two. The three $changed integers are set once at
 * construction, so every call repeats the same values.
 */
package com.vellatra.doctor.ui.feature.ops

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

/** Compose content that forwards its captured state to [CockpitScreenPanel]. */
class CockpitScreenPanelLambda(
    private val model: DoctorViewModel,
    private val title: String,
    private val onDismiss: Function0<Unit>,
    private val onTierChange: Function1<String, Unit>,
    private val onReasonChange: Function1<String, Unit>,
    private val onOpen: Function0<Unit>,
    private val onPlanChange: Function1<String, Unit>,
    private val onSubmit: Function0<Unit>,
    private val onItemSelect: Function1<CockpitItem, Unit>,
    private val onFilter: Function1<String, Unit>,
    private val onSearch: Function1<String, Unit>,
    private val onSort: Function1<String, Unit>,
    private val onToggle: Function1<Boolean, Unit>,
    private val onRefresh: Function0<Unit>,
    private val onDetail: Function1<String, Unit>,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 is nullable as declared and is not checked here; it is passed straight through with p2.
     */
    override operator fun invoke(p1: Composer?, p2: Int) {
        // Order must follow CockpitScreenPanel's signature. onPlanChange, onFilter, onSearch,
        // onSort and onDetail are all String callbacks, and onDismiss, onOpen, onSubmit and
        // onRefresh take no arguments, so a swap would compile silently.
        CockpitScreenPanel(
            model,
            title,
            onDismiss,
            onTierChange,
            onReasonChange,
            onOpen,
            onPlanChange,
            onSubmit,
            onItemSelect,
            onFilter,
            onSearch,
            onSort,
            onToggle,
            onRefresh,
            onDetail,
            `$changed`,
            `$changed1`,
            `$changed2`,
            p1,
            p2
        )
    }
}
