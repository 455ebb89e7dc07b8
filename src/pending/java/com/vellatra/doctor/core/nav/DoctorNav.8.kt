package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.glasseshud.GlassesHudScreen
import com.vellatra.doctor.ui.feature.visit.LiveVisitScreen
import com.vellatra.doctor.ui.feature.visit.PreVisitScreen
import com.vellatra.doctor.ui.feature.voice.VoiceScreen

// Destination content for the pre-visit, live-visit, glasses HUD and voice screens,
// with the callbacks each one navigates with.

@Composable
private fun preVisitDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing "id" argument becomes an empty string, so the screen always receives a non-null
    // id.
    val id = entry.arguments?.getString("id").orEmpty()
    // Remembering the callbacks keeps their identity stable across recompositions; the id-keyed
    // ones below are rebuilt when the visit id changes.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val onLive = remember(controller, id) { { controller.navigate(DoctorRoutes.live(id)) } }
    val onPost = remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } }
    val onCapture = remember(controller, id) { { controller.navigate(DoctorRoutes.capture(id)) } }
    val onAgent = remember(controller, id) { { controller.navigate(DoctorRoutes.agent(id)) } }
    val onConsent = remember(controller, id) { { controller.navigate(DoctorRoutes.consent(id)) } }
    val onPulse = remember(controller, id) { { controller.navigate(DoctorRoutes.pulse(id)) } }
    val onState = remember(controller, id) { { controller.navigate(DoctorRoutes.state(id)) } }
    val onPlan = remember(controller, id) { { controller.navigate(DoctorRoutes.plan(id)) } }
    val onSafety = remember(controller, id) { { controller.navigate(DoctorRoutes.safety(id)) } }
    // Keyed only on the controller because the route comes from the token given at call time, not
    // from the visit id.
    val onShared = remember(controller) {
        { token: String -> controller.navigate(DoctorRoutes.shared(token)) }
    }
    // The string the screen passes in is ignored; the editor route is always built from this
    // visit's id.
    val onExamEditor = remember(controller, id) {
        { _: String -> controller.navigate(DoctorRoutes.examEditor(id)) }
    }
    val onTrends = remember(controller, id) { { controller.navigate(DoctorRoutes.trends(id)) } }
    val onPoints = remember(controller, id) { { controller.navigate(DoctorRoutes.points(id)) } }
    val onEvidence = remember(controller, id) { { controller.navigate(DoctorRoutes.evidence(id)) } }
    // Same as shared: the query arrives per call, so id is not a key.
    val onFamousCases = remember(controller) {
        { query: String -> controller.navigate(DoctorRoutes.famousCases(query)) }
    }
    // A fixed route with no visit id, so it opens the same destination whatever visit is shown.
    val onCare = remember(controller) { { controller.navigate("care") } }
    PreVisitScreen(
        model = model,
        id = id,
        onBack = onBack,
        onLive = onLive,
        onPost = onPost,
        onCapture = onCapture,
        onAgent = onAgent,
        onConsent = onConsent,
        onPulse = onPulse,
        onState = onState,
        onPlan = onPlan,
        onSafety = onSafety,
        onShared = onShared,
        onExamEditor = onExamEditor,
        onTrends = onTrends,
        onPoints = onPoints,
        onEvidence = onEvidence,
        onFamousCases = onFamousCases,
        onCare = onCare,
    )
}

@Composable
private fun liveVisitDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val id = entry.arguments?.getString("id").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val onPost = remember(controller, id) { { navigatePostSingleTop(controller, id) } }
    val onVoice = remember(controller, id) { { controller.navigate(DoctorRoutes.voice(id)) } }
    val onTranscript = remember(controller, id) { { controller.navigate(DoctorRoutes.transcript(id)) } }
    val onInsight = remember(controller, id) { { controller.navigate(DoctorRoutes.insight(id)) } }
    val onEvidence = remember(controller, id) { { controller.navigate(DoctorRoutes.evidence(id)) } }
    val onHints = remember(controller, id) { { controller.navigate(DoctorRoutes.hints(id)) } }
    val onAssist = remember(controller, id) { { controller.navigate(DoctorRoutes.assist(id)) } }
    val onInterview = remember(controller, id) { { controller.navigate(DoctorRoutes.interview(id)) } }
    val onGlassesHud = remember(controller, id) { { controller.navigate(DoctorRoutes.glassesHud(id)) } }
    LiveVisitScreen(
        model = model,
        id = id,
        onBack = onBack,
        onPost = onPost,
        onVoice = onVoice,
        onTranscript = onTranscript,
        onInsight = onInsight,
        onEvidence = onEvidence,
        onHints = onHints,
        onAssist = onAssist,
        onInterview = onInterview,
        onGlassesHud = onGlassesHud,
    )
}

/**
 * launchSingleTop keeps a second post screen off the stack when post is already on top, so
 * repeated taps from the live visit open it only once.
 */
private fun navigatePostSingleTop(controller: NavHostController, id: String) {
    controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
}

@Composable
private fun glassesHudDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val id = entry.arguments?.getString("id").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    GlassesHudScreen(model = model, id = id, onBack = onBack)
}

@Composable
private fun voiceDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val id = entry.arguments?.getString("id").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Unlike the live visit, this post callback has no launchSingleTop, so each call pushes a new
    // post entry.
    val onPost = remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } }
    val onPatient = remember(controller, id) { { controller.navigate(DoctorRoutes.patient(id)) } }
    VoiceScreen(
        model = model,
        id = id,
        onBack = onBack,
        onPost = onPost,
        onPatient = onPatient,
    )
}
