package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.agent.AgentScreen
import com.vellatra.doctor.ui.feature.audit.AuditScreen
import com.vellatra.doctor.ui.feature.consult.ConsultScreen
import com.vellatra.doctor.ui.feature.hub.HubScreen
import com.vellatra.doctor.ui.feature.privacy.PrivacyScreen
import com.vellatra.doctor.ui.feature.reason.ReasonScreen
import com.vellatra.doctor.ui.feature.sediment.SedimentScreen
import com.vellatra.doctor.ui.feature.spaces.SpacesScreen
import com.vellatra.doctor.ui.feature.taskplan.TaskPlanScreen
import com.vellatra.doctor.ui.feature.tracking.TrackingScreen
import com.vellatra.doctor.ui.feature.twin.TwinScreen

// Composable destination bodies for the agent, task plan, reason, tracking, twin,
// spaces, hub, sediment, privacy, audit and consult screens, each wiring its
// navigation callbacks to the nav controller.

@Composable
private fun AnimatedContentScope.agentEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // A missing arguments bundle or a missing "id" key both give an empty string, so the screen
    // always receives a non-null id.
    val id = entry.arguments?.getString("id").orEmpty()
    // Each callback is remembered so the screen gets the same lambda on every recomposition. The
    // navigate callbacks also key on id, so a changed id builds a new lambda instead of keeping
    // one that captured the old id.
    AgentScreen(
        model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.capture(id)) } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.taskplan(id)) } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.reason(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.taskPlanEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    TaskPlanScreen(
        model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.reasonEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    ReasonScreen(
        model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.taskplan(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.trackingEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    // The back callback captures no id, so it keys only on the controller.
    TrackingScreen(model, id, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.twinEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    TwinScreen(model, id, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.spacesEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    SpacesScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.hubEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // This route is a literal string with no id segment, unlike the DoctorRoutes builders used by
    // the other entries.
    HubScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { controller.navigate("agent") } })
}

@Composable
private fun AnimatedContentScope.sedimentEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    // Both navigate callbacks use the id read from this entry, so post and versions open for the
    // item shown here.
    SedimentScreen(model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.versions(id)) } })
}

@Composable
private fun AnimatedContentScope.privacyEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    PrivacyScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.auditEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    AuditScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.consultEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // The detail id arrives as a lambda parameter when the callback is called, so the remembered
    // lambda needs only the controller as its key.
    ConsultScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { id: String -> controller.navigate(DoctorRoutes.consultDetail(id)) } })
}
