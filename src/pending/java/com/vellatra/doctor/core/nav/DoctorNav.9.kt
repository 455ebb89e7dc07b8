package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.elder.ElderScreen
import com.vellatra.doctor.ui.feature.graph.GraphScreen
import com.vellatra.doctor.ui.feature.hdeb.HdebScreen
import com.vellatra.doctor.ui.feature.loop.LoopScreen
import com.vellatra.doctor.ui.feature.memory.MemoryScreen
import com.vellatra.doctor.ui.feature.offline.OfflineScreen
import com.vellatra.doctor.ui.feature.plan.PlanScreen
import com.vellatra.doctor.ui.feature.pulse.PulseScreen
import com.vellatra.doctor.ui.feature.safety.SafetyScreen
import com.vellatra.doctor.ui.feature.state.StateScreen

// Composable destinations for the pulse, state, plan, safety, hdeb, graph,
// memory, loop, offline and elder screens. Each one reads the "id" argument
// from its back stack entry (except elder) and wires its back and navigation
// callbacks to the controller.
@Composable
private fun AnimatedContentScope.pulseDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // A missing arguments bundle or "id" key yields an empty string, never null, so the screen
    // always receives an id, possibly empty.
    val subjectId = entry.arguments?.getString("id").orEmpty()
    // The explicit () -> Unit type drops the Boolean that popBackStack returns, so the lambda fits
    // the screen's back parameter; without it the lambda would be typed () -> Boolean.
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    PulseScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.stateDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // The key includes subjectId because the lambda captures it; keying on the controller alone
    // would keep navigating with the first id after the argument changes.
    val toPlan = remember(controller, subjectId) { { controller.navigate(DoctorRoutes.plan(subjectId)) } }
    val toCapture = remember(controller, subjectId) { { controller.navigate(DoctorRoutes.capture(subjectId)) } }
    // This is keyed only on the controller because the target id arrives as a parameter at call
    // time, so it can differ from this entry's subjectId.
    val toInstrument = remember(controller) {
        { instrumentSubjectId: String -> controller.navigate(DoctorRoutes.instrument(instrumentSubjectId)) }
    }
    StateScreen(model, subjectId, back, toPlan, toCapture, toInstrument)
}

@Composable
private fun AnimatedContentScope.planDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    PlanScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.safetyDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    SafetyScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.hdebDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val toState = remember(controller, subjectId) { { controller.navigate(DoctorRoutes.state(subjectId)) } }
    HdebScreen(model, subjectId, back, toState)
}

@Composable
private fun AnimatedContentScope.graphDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    GraphScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.memoryDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    MemoryScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.loopDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val toPost = remember(controller, subjectId) { { controller.navigate(DoctorRoutes.post(subjectId)) } }
    LoopScreen(model, subjectId, back, toPost)
}

@Composable
private fun AnimatedContentScope.offlineDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    OfflineScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.elderDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // The entry is never read here; this screen takes no id argument.
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // consultId is passed per call, so the controller is the only key needed to keep this lambda
    // stable across recompositions.
    val toVoice = remember(controller) { { consultId: String -> controller.navigate(DoctorRoutes.voice(consultId)) } }
    // These three use literal route strings, unlike the DoctorRoutes builders elsewhere, so they
    // must match the registered destinations exactly.
    val toPatients = remember(controller) { { controller.navigate("patients") } }
    val toRecords = remember(controller) { { controller.navigate("records") } }
    val toFollowup = remember(controller) { { controller.navigate("followup") } }
    ElderScreen(model, back, toVoice, toPatients, toRecords, toFollowup)
}
