/*
 * Holds every argument of one globalSearchScreenBody call so the same call can be made again. The
 * twelve screen callbacks and the three change bitmasks are fixed when the object is built. Only
 * the Composer and the last Int come in fresh on each invoke. Composition state is reached only
 * through that Composer argument.
 */
package com.vellatra.doctor.ui.feature.search

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

// Restart callback: re-runs the screen body with the captured arguments when its scope recomposes.
internal class GlobalSearchScreenBodyLambda(
    private val model: DoctorViewModel,
    private val onBack: () -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val onSearch: (String) -> Unit,
    private val onClearRecent: () -> Unit,
    private val onOpenPatient: (String) -> Unit,
    private val onOpenVisit: (String) -> Unit,
    private val onOpenPrescriptions: () -> Unit,
    private val onOpenRecord: (String) -> Unit,
    private val onOpenClinicalTool: (String) -> Unit,
    private val sectionContent: @Composable AnimatedVisibilityScope.() -> Unit,
    private val onOpenItem: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * p1 is the active Composer and p2 is passed on unchanged as the final argument. The stored
     * changed, changed1 and changed2 masks are reused as they are, so the body sees the flags from
     * its first call.
     */
    override fun invoke(p1: Composer?, p2: Int) {
        globalSearchScreenBody(
            model,
            onBack,
            onQueryChange,
            onSearch,
            onClearRecent,
            onOpenPatient,
            onOpenVisit,
            onOpenPrescriptions,
            onOpenRecord,
            onOpenClinicalTool,
            sectionContent,
            onOpenItem,
            changed,
            changed1,
            changed2,
            p1,
            p2
        )
    }
}
