/*
 * Captures the view model, callbacks and the current tab, page, query and expanded values, so the
 * screen content can run as a Function2<Composer, Int, Unit>. Each call forwards all of them, plus
 * the composer and the int it receives, to knowledgeLambda13Body.
 */
package com.vellatra.doctor.ui.feature.knowledge

import androidx.compose.runtime.Composer
import com.vellatra.doctor.core.session.DoctorViewModel

/** `KnowledgeScreen` 的重组 lambda：`Function2<Composer, Int, Unit>`。 */
class KnowledgeLambda13(
    private val viewModel: DoctorViewModel,
    private val onOpenVision: () -> Unit,
    private val isClassicTab: () -> Unit,
    private val onPageChange: () -> Unit,
    private val onPageChange1: () -> Unit,
    private val onOpenVision1: () -> Unit,
    private val onOpenVision2: () -> Unit,
    private val onOpenVision3: () -> Unit,
    private val onOpenFormula: () -> Unit,
    private val onQueryChange: (String) -> Unit,
    private val onExpandedChange: () -> Unit,
    private val onLbbClick: () -> Unit,
    private val tab: Int,
    private val page: Int,
    private val query: String,
    private val expanded: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) :
    Function2<Composer, Int, Unit> {
    /**
     * changed, changed1 and changed2 are fixed when the object is built and go ahead of the fresh
     * i. Ten callbacks share the type () -> Unit, so their position alone keeps them apart.
     */
    override fun invoke(
        composer: Composer,
        i: Int,
    ): Unit = knowledgeLambda13Body(
        viewModel,
        onOpenVision,
        isClassicTab,
        onPageChange,
        onPageChange1,
        onOpenVision1,
        onOpenVision2,
        onOpenVision3,
        onOpenFormula,
        onQueryChange,
        onExpandedChange,
        onLbbClick,
        tab,
        page,
        query,
        expanded,
        changed,
        changed1,
        changed2,
        composer,
        i,
    )
}
