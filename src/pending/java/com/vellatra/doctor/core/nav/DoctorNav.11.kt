package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.assist.AssistScreen
import com.vellatra.doctor.ui.feature.capturedone.CaptureDoneScreen
import com.vellatra.doctor.ui.feature.evidence.EvidenceScreen
import com.vellatra.doctor.ui.feature.hints.HintsScreen
import com.vellatra.doctor.ui.feature.insight.InsightScreen
import com.vellatra.doctor.ui.feature.recordcheck.RecordCheckScreen
import com.vellatra.doctor.ui.feature.rxconfirm.RxConfirmScreen

/**
 * Each route is an AnimatedContentScope extension, so it can be called only inside that scope,
 * such as a NavHost destination's content.
 */
@Composable
private fun AnimatedContentScope.InsightRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing "id" argument falls back to an empty string, so every screen and route builder
    // below receives a non-null String.
    val pid = entry.arguments?.getString("id") ?: ""
    // Remembering the callbacks keeps the same lambda instances across recompositions; onBack is
    // keyed on nav alone because it never reads pid.
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Keyed on pid as well, so the lambda is rebuilt when the entry's id changes instead of
    // navigating with a stale id.
    val onHints = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.hints(pid)) } }
    val onReason = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.reason(pid)) } }
    val onState = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.state(pid)) } }
    InsightScreen(model, pid, onBack, onHints, onReason, onState)
}

@Composable
private fun AnimatedContentScope.HintsRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onPost = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.post(pid)) } }
    HintsScreen(model, pid, onBack, onPost)
}

@Composable
private fun AnimatedContentScope.AssistRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onRxConfirm = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.rxconfirm(pid)) } }
    AssistScreen(model, pid, onBack, onRxConfirm)
}

@Composable
private fun AnimatedContentScope.RxConfirmRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // launchSingleTop reuses a post entry already on top of the back stack instead of stacking a
    // second copy.
    val onPost = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.post(pid)) { launchSingleTop = true } } }
    RxConfirmScreen(model, pid, onBack, onPost)
}

@Composable
private fun AnimatedContentScope.EvidenceRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onCaptureDone = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.captureDone(pid)) } }
    val onFace = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.face(pid)) } }
    val onTongue = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.tongue(pid)) } }
    EvidenceScreen(model, pid, onBack, onCaptureDone, onFace, onTongue)
}

@Composable
private fun AnimatedContentScope.CaptureDoneRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onPost = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.post(pid)) { launchSingleTop = true } } }
    val onPre = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.pre(pid)) { launchSingleTop = true } } }
    // Returns to home, clearing the existing home entry so only one remains.
    val onHome = remember<() -> Unit>(nav) {
        {
            // Every entry above home is popped along with home itself, so the back stack ends at
            // the new home entry.
            nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
        }
    }
    CaptureDoneScreen(model, pid, onBack, onPost, onPre, onHome)
}

@Composable
private fun AnimatedContentScope.RecordCheckRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val pid = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onPost = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.post(pid)) { launchSingleTop = true } } }
    val onRxAdjust = remember<() -> Unit>(nav, pid) { { nav.navigate(DoctorRoutes.rxAdjust(pid)) } }
    RecordCheckScreen(model, pid, onBack, onPost, onRxAdjust)
}
