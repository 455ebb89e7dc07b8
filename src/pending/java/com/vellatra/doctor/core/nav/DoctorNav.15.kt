package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.ui.feature.followup.FollowUpScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeScreen
import com.vellatra.doctor.ui.feature.messages.CareMessageScreen

// Navigation destination builders for care messages, follow-up,
// and knowledge browsing, which wire screen callbacks to controller navigation.

@Composable
private fun AnimatedContentScope.careMessageContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    CareMessageScreen(model = model, onBack = { controller.popBackStack() })
}
@Composable
private fun AnimatedContentScope.followUpContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    FollowUpScreen(
        model = model,
        onCreatePostOp = { controller.navigate(DoctorRoutes.post(it)) },
        onCreateLoop = { controller.navigate(DoctorRoutes.loop(it)) },
        onCreateSteady = { controller.navigate(DoctorRoutes.steady(it)) },
        onRecords = { controller.navigate("records") },
    )
}
@Composable
private fun AnimatedContentScope.knowledgeContent(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // Bundle.getInt returns 0 for a missing key, so the elvis default only matters when the entry
    // has no arguments at all. Either way the first tab and sub-tab are selected.
    val tab = (entry.arguments?.getInt("tab")) ?: 0
    val sub = (entry.arguments?.getInt("sub")) ?: 0
    // A missing or null query becomes an empty string, so KnowledgeScreen always receives a
    // non-null initial query.
    val query = entry.arguments?.getString("q") ?: ""
    // The favorites flag is passed as an Int. Only 1 turns it on; 0, a missing value or any other
    // number leaves it off.
    val favoriteOnly = (entry.arguments?.getInt("fav") ?: 0) == 1
    KnowledgeScreen(
        model = model,
        onTeaching = { controller.navigate("teaching") },
        onMentor = { controller.navigate("mentor") },
        onSpaces = { controller.navigate("spaces") },
        onFamousCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onMyCases = { controller.navigate(DoctorRoutes.famousCases(tab = 1)) },
        onNewArticle = { controller.navigate(DoctorRoutes.famousCases(fav = true)) },
        onRecords = { controller.navigate("records") },
        onClinicalTools = { controller.navigate("clinical-tools") },
        onBack = { controller.popBackStack() },
        initialTab = tab,
        initialSub = sub,
        initialQuery = query,
        initialFavoritesOnly = favoriteOnly,
    )
}

/**
 * This variant ignores route arguments, so KnowledgeScreen opens with its own initial tab, sub-tab
 * and query.
 */
@Composable
private fun AnimatedContentScope.guardedKnowledgeContent(session: DoctorSession?, model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // A null session passes a null role to the visibility check. When "knowledge" is not visible,
    // the message replaces the screen and none of its navigation callbacks are wired.
    if (!DoctorSurface.isVisible(session?.role, "knowledge")) {
        NoPermissionState(message = "知识库面向临床医师；药师请从审方与处方开始。")
    } else KnowledgeScreen(
        model = model,
        onTeaching = { controller.navigate("teaching") },
        onMentor = { controller.navigate("mentor") },
        onSpaces = { controller.navigate("spaces") },
        onFamousCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onMyCases = { controller.navigate(DoctorRoutes.famousCases(tab = 1)) },
        onNewArticle = { controller.navigate(DoctorRoutes.famousCases(fav = true)) },
        onDrugCenter = { controller.navigate(DoctorRoutes.knowledgeBrowse(tab = 2, sub = 0, fav = true)) },
        onRecords = { controller.navigate("records") },
        onSchemeFilter = { controller.navigate("schemes/$it") },
        onClinicalTools = { controller.navigate("clinical-tools") },
    )
}
