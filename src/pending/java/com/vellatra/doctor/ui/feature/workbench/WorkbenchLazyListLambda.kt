/*
 * Bundles counts, callbacks and one State into an object that can be called with a LazyListScope.
 * Calling it hands all captured values and the scope to lambdaLazyListContent, which adds the
 * list's items. The failedInstructorOutreach State object is forwarded as is, not its value, so
 * reading it is left to lambdaLazyListContent. Several callbacks have numbered twins, such as
 * onGoToTopInfo, onGoToTopInfo1 and onGoToTopInfo2, and each is stored and forwarded as a separate
 * value.
 */
package com.vellatra.doctor.ui.feature.workbench

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

/**
 * 捕获工作台列表所需的数值与回调，并转发给列表内容构建函数。
 */
internal class WorkbenchLazyListLambda(
    val topInfoCount: Int,
    val topInfoSecondaryCount: Int,
    val onGoToTopInfo: () -> Unit,
    val recallCount: Int,
    val recallSecondaryCount: Int,
    val onGoToPatientsFromRecall: () -> Unit,
    val outreachCount: Int,
    val onGoToInstructorOutreach: () -> Unit,
    val pendingCount: Int,
    val onGoToPatientsFromPending: () -> Unit,
    val caseRecordCount: Int,
    val caseRecordSecondaryCount: Int,
    val onGoToCaseRecords: () -> Unit,
    val onGoToInstructorOutreach1: () -> Unit,
    val failedInstructorOutreach: State<*>,
    val onGoToPatientsFromFollowUpCard: () -> Unit,
    val onGoToTopInfo1: () -> Unit,
    val onGoToInstructorOutreach2: () -> Unit,
    val onOpenWizardForPath1: () -> Unit,
    val onGoToInstructorOutreach3: () -> Unit,
    val onGoToPatientsFromRecall1: () -> Unit,
    val onGoToAfterSalePlans: () -> Unit,
    val onGoToReports: () -> Unit,
    val onGoToPatients: () -> Unit,
    val onGoToTopInfo2: () -> Unit,
    val onOpenReviewQueue: () -> Unit
) : Function1<LazyListScope, Unit> {
    /**
     * Argument order must match lambdaLazyListContent exactly. The Int counts and the () -> Unit
     * callbacks each share one type, so swapping two counts or two callbacks would still compile
     * but wire the wrong value.
     */
    override fun invoke(scope: LazyListScope) = lambdaLazyListContent(
        topInfoCount,
        topInfoSecondaryCount,
        onGoToTopInfo,
        recallCount,
        recallSecondaryCount,
        onGoToPatientsFromRecall,
        outreachCount,
        onGoToInstructorOutreach,
        pendingCount,
        onGoToPatientsFromPending,
        caseRecordCount,
        caseRecordSecondaryCount,
        onGoToCaseRecords,
        onGoToInstructorOutreach1,
        failedInstructorOutreach,
        onGoToPatientsFromFollowUpCard,
        onGoToTopInfo1,
        onGoToInstructorOutreach2,
        onOpenWizardForPath1,
        onGoToInstructorOutreach3,
        onGoToPatientsFromRecall1,
        onGoToAfterSalePlans,
        onGoToReports,
        onGoToPatients,
        onGoToTopInfo2,
        onOpenReviewQueue,
        scope
    )
}
