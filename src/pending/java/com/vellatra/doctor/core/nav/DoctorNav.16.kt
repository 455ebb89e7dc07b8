package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.me.MeScreen
import com.vellatra.doctor.ui.feature.ops.CockpitScreen

@Composable
private fun AnimatedContentScope.meRoute(
    model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry,
) {
    // Each callback is remembered against the controller so the same lambda instance survives
    // recomposition. A new instance is built only when the controller changes.
    val onPrivacy = remember(controller) { { controller.navigate("privacy") } }
    val onAudit = remember(controller) { { controller.navigate("audit") } }
    val onConsult = remember(controller) { { controller.navigate("consult") } }
    val onSettings = remember(controller) { { controller.navigate("settings") } }
    val onMentor = remember(controller) { { controller.navigate("mentor") } }
    val onPharmacy = remember(controller) { { controller.navigate("pharmacy") } }
    // launchSingleTop stops a second workbench entry stacking on top of an existing one, and
    // restoreState brings back its saved state.
    val onWorkbench = remember(controller) { { controller.navigate("workbench") { launchSingleTop = true; restoreState = true } } }
    val onCapabilities = remember(controller) { { controller.navigate("capabilities") } }
    // Logging out clears the whole back stack before showing the login screen.
    val onLogin = remember(controller) { { controller.navigate("login") { popUpTo(0) { inclusive = true } } } }
    MeScreen(model, onPrivacy, onAudit, onConsult, onSettings, onMentor, onPharmacy, onWorkbench, onCapabilities, onLogin)
}

@Composable
private fun AnimatedContentScope.cockpitRoute(
    model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry,
) {
    // A missing subjectId argument becomes an empty string, not null, so the cockpit content
    // always receives a String.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    OpsRoleGate(model, onBack, "稳态作战室") { cockpitRouteContent(model, subjectId, controller) }
}

@Composable
private fun cockpitRouteContent(model: DoctorViewModel, subjectId: String, controller: NavHostController) {
    // This builds its own popBackStack callback apart from the one given to the gate; both pop the
    // same controller.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Callbacks that take an id build their route through DoctorRoutes on each call, so one
    // remembered lambda serves every id.
    val onPre = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.pre(id)) } }
    val onPatient = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.patient(id)) } }
    val onNetwork = remember(controller) { { controller.navigate("network") } }
    val onSelection = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.selection(id)) } }
    val onDevices = remember(controller) { { controller.navigate("devices") } }
    val onPackages = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.packages(id)) } }
    val onFamily = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.family(id)) } }
    val onState = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.state(id)) } }
    val onPlan = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.plan(id)) } }
    val onSteady = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.steady(id)) } }
    val onFollowup = remember(controller) { { controller.navigate("followup") } }
    val onInstrument = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.instrument(id)) } }
    CockpitScreen(
        model = model, subjectId = subjectId, onBack = onBack, onPreConsult = onPre, onOpenPatient = onPatient,
        onOpenNetwork = onNetwork, onSelection = onSelection, onDevices = onDevices,
        onPackages = onPackages, onFamily = onFamily, onStateIntake = onState,
        onPlanGate = onPlan, onSteady = onSteady, onFollowup = onFollowup, onInstrument = onInstrument,
    )
}

/**
 * Case-ops route: reads the subject id from the back stack entry and shows the case-ops
 * content behind the ops role gate.
 */
@Composable
private fun AnimatedContentScope.caseOpsRoute(
    model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry,
) {
    // As in the cockpit route, a missing subjectId argument becomes an empty string.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    OpsRoleGate(model, onBack, "医案仪主线") { caseOpsRouteContent(model, subjectId, controller) }
}
