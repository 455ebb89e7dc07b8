/*
 * Bundles a DoctorViewModel, navigation callbacks and three integers into an object that can be
 * called as a (Composer, Int) function. Calling it hands every captured value, followed by the
 * composer and the change flags, to lambdaComposeContent, which builds the content. The properties
 * are read-only and set only by the constructor, so each call forwards the same values. Nothing
 * here runs a callback; each is only passed on.
 */
package com.vellatra.doctor.ui.feature.workbench

import androidx.compose.runtime.Composer

import com.vellatra.doctor.core.session.DoctorViewModel

/**
 * 捕获工作台页面所需的视图模型与回调，并转发给页面内容的组合函数。
 */
internal class WorkbenchComposeLambda(
    val model: DoctorViewModel,
    val onOpenWizard: () -> Unit,
    val onGoToPatients: () -> Unit,
    val onOpenImport: () -> Unit,
    val onOpenReviewQueue: () -> Unit,
    val onGoToTopInfo: () -> Unit,
    val onGoToInstructorOutreach: () -> Unit,
    val onGoToCaseRecords: () -> Unit,
    val onGoToPatientsFromPending: () -> Unit,
    val onOpenWizardForPath: () -> Unit,
    val onGoToPatientsFromFollowUpCard: () -> Unit,
    val onGoToPatientsFromRecall: () -> Unit,
    val onGoToReports: () -> Unit,
    val onGoToTopInfo1: () -> Unit,
    val onGoToInstructorOutreach1: () -> Unit,
    val onGoToTopInfo2: () -> Unit,
    val onGoToInstructorOutreach2: () -> Unit,
    val onGoToPatientsFromRecall1: () -> Unit,
    val onGoToAfterSalePlans: () -> Unit,
    val onOpenWizardForPath1: () -> Unit,
    val compute: Int,
    val compute2: Int,
    val compute3: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments must stay in lambdaComposeContent's parameter order. Most of them share the type
     * () -> Unit, so a swapped pair would still compile but send a tap to the wrong screen.
     * changed is passed through unchanged.
     */
    override fun invoke(composer: Composer, changed: Int) = lambdaComposeContent(
        model,
        onOpenWizard,
        onGoToPatients,
        onOpenImport,
        onOpenReviewQueue,
        onGoToTopInfo,
        onGoToInstructorOutreach,
        onGoToCaseRecords,
        onGoToPatientsFromPending,
        onOpenWizardForPath,
        onGoToPatientsFromFollowUpCard,
        onGoToPatientsFromRecall,
        onGoToReports,
        onGoToTopInfo1,
        onGoToInstructorOutreach1,
        onGoToTopInfo2,
        onGoToInstructorOutreach2,
        onGoToPatientsFromRecall1,
        onGoToAfterSalePlans,
        onOpenWizardForPath1,
        compute,
        compute2,
        compute3,
        composer,
        changed
    )
}
