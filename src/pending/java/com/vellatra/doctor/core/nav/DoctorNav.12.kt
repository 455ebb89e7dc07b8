package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AgentRun
import com.vellatra.doctor.ui.feature.agent.AgentMonitorScreen
import com.vellatra.doctor.ui.feature.capture.CaptureScreen
import com.vellatra.doctor.ui.feature.consent.ConsentScreen
import com.vellatra.doctor.ui.feature.face.FaceScreen
import com.vellatra.doctor.ui.feature.interview.InterviewScreen
import com.vellatra.doctor.ui.feature.register.RegisterScreen
import com.vellatra.doctor.ui.feature.rxadjust.RxAdjustScreen
import com.vellatra.doctor.ui.feature.steady.SteadyScreen
import com.vellatra.doctor.ui.feature.tongue.TongueScreen

// Composable destinations that render the rx-adjust, steady, register, face,
// tongue, interview, consent, capture and agent monitor screens, each wiring
// its navigation callbacks to the NavHostController.

private fun composableRxAdjust(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onPost = remember(controller, id) {
        {
            // launchSingleTop stops a repeated tap from stacking a second copy of the post
            // destination when it is already on top.
            controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
            // The explicit Unit pins the lambda's type to () -> Unit, which is what
            // RxAdjustScreen's onPost is given.
            Unit
        }
    }
    RxAdjustScreen(model = model, encounterId = id, onBack = onBack, onPost = onPost)
}

/**
 * The encounter id is read from the back stack entry, and a missing argument becomes an empty
 * string instead of null. onLoop is keyed on that id, but onCockpit is keyed only on the
 * controller, because the screen passes the patient id when it calls it.
 */
private fun composableSteady(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onLoop = remember(controller, id) {
        { controller.navigate(DoctorRoutes.loop(id)) ; Unit }
    }
    val onCockpit: (String) -> Unit = remember(controller) {
        { patientId -> controller.navigate(DoctorRoutes.cockpit(patientId)); Unit }
    }
    SteadyScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onLoop = onLoop,
        onCockpit = onCockpit,
    )
}

/**
 * This route reads no id argument. The encounter id for capture comes from RegisterScreen when it
 * calls onCapture, so that callback needs only the controller as its remember key.
 */
private fun composableRegister(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onCapture = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.capture(id)); Unit } }
    RegisterScreen(
        model = model,
        onBack = onBack,
        onCapture = onCapture,
    )
}

/**
 * Keying onTongue on the id rebuilds the callback when the entry's id changes, so it never
 * navigates with an earlier encounter's id.
 */
private fun composableFace(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onTongue = remember(controller, id) {
        { controller.navigate(DoctorRoutes.tongue(id)) ; Unit }
    }
    FaceScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onTongue = onTongue,
    )
}

/**
 * Tongue leads on to the interview for the same encounter id.
 */
private fun composableTongue(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onInterview = remember(controller, id) {
        { controller.navigate(DoctorRoutes.interview(id)) ; Unit }
    }
    TongueScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onInterview = onInterview,
    )
}

/**
 * From the interview, onCaptureDone opens the same captureDone route that CaptureScreen uses.
 */
private fun composableInterview(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onCaptureDone = remember(controller, id) {
        { controller.navigate(DoctorRoutes.captureDone(id)); Unit }
    }
    InterviewScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onCaptureDone = onCaptureDone,
    )
}

/**
 * Consent and capture link to each other, so each navigate adds a new entry and onBack pops one
 * level.
 */
private fun composableConsent(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onCapture = remember(controller, id) {
        { controller.navigate(DoctorRoutes.capture(id)) ; Unit }
    }
    ConsentScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onCapture = onCapture,
    )
}

/**
 * All four forward callbacks share the entry's encounter id and are rebuilt together when it
 * changes.
 */
private fun composableCapture(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val id = it.arguments?.getString("id").orEmpty()
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onConsent = remember(controller, id) {
        { controller.navigate(DoctorRoutes.consent(id)) ; Unit }
    }
    val onAgent = remember(controller, id) {
        { controller.navigate(DoctorRoutes.agent(id)) ; Unit }
    }
    val onCaptureDone = remember(controller, id) {
        { controller.navigate(DoctorRoutes.captureDone(id)); Unit }
    }
    val onOffline = remember(controller, id) {
        { controller.navigate(DoctorRoutes.offline(id)); Unit }
    }
    CaptureScreen(
        model = model,
        encounterId = id,
        onBack = onBack,
        onConsent = onConsent,
        onAgent = onAgent,
        onCaptureDone = onCaptureDone,
        onOffline = onOffline,
    )
}

/**
 * This route reads no argument. The encounter id comes from the AgentRun the screen hands to
 * onAgent.
 */
private fun composableAgentMonitor(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onAgent = remember(controller) {
        { run: AgentRun ->
            controller.navigate(DoctorRoutes.agent(run.encounterId))
            // navigate returns Unit already, so this line only makes the lambda's Unit result
            // explicit.
            Unit
        }
    }
    AgentMonitorScreen(
        model = model,
        onBack = onBack,
        onAgent = onAgent,
    )
}
