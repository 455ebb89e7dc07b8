package com.vellatra.doctor.core.nav

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.MedicalServices
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.vellatra.doctor.core.capability.CapabilityCatalog
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.LocalCapabilityStatus
import com.vellatra.doctor.core.design.LocalGlobalSearch
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.design.OfflineBanner
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AgentRun
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.UpdateInfo
import com.vellatra.doctor.ui.feature.agent.AgentMonitorScreen
import com.vellatra.doctor.ui.feature.agent.AgentScreen
import com.vellatra.doctor.ui.feature.assist.AssistScreen
import com.vellatra.doctor.ui.feature.audit.AuditScreen
import com.vellatra.doctor.ui.feature.auth.LoginScreen
import com.vellatra.doctor.ui.feature.capability.CapabilityScreen
import com.vellatra.doctor.ui.feature.capture.CaptureScreen
import com.vellatra.doctor.ui.feature.capturedone.CaptureDoneScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolDetailScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolsScreen
import com.vellatra.doctor.ui.feature.collaboration.CollaborationScreen
import com.vellatra.doctor.ui.feature.complete.CompleteScreen
import com.vellatra.doctor.ui.feature.consent.ConsentScreen
import com.vellatra.doctor.ui.feature.consult.ConsultDetailScreen
import com.vellatra.doctor.ui.feature.consult.ConsultScreen
import com.vellatra.doctor.ui.feature.elder.ElderScreen
import com.vellatra.doctor.ui.feature.evidence.EvidenceScreen
import com.vellatra.doctor.ui.feature.face.FaceScreen
import com.vellatra.doctor.ui.feature.followup.FollowUpScreen
import com.vellatra.doctor.ui.feature.glasseshud.GlassesHudScreen
import com.vellatra.doctor.ui.feature.graph.GraphScreen
import com.vellatra.doctor.ui.feature.hdeb.HdebScreen
import com.vellatra.doctor.ui.feature.hints.HintsScreen
import com.vellatra.doctor.ui.feature.home.HomeScreen
import com.vellatra.doctor.ui.feature.hub.HubScreen
import com.vellatra.doctor.ui.feature.insight.InsightScreen
import com.vellatra.doctor.ui.feature.instrument.InstrumentScreen
import com.vellatra.doctor.ui.feature.interview.InterviewScreen
import com.vellatra.doctor.ui.feature.journey.JourneyScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCaseDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCasesScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemeDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemePane
import com.vellatra.doctor.ui.feature.loop.LoopScreen
import com.vellatra.doctor.ui.feature.me.MeScreen
import com.vellatra.doctor.ui.feature.memory.MemoryScreen
import com.vellatra.doctor.ui.feature.mentor.MentorScreen
import com.vellatra.doctor.ui.feature.messages.CareMessageScreen
import com.vellatra.doctor.ui.feature.offline.OfflineScreen
import com.vellatra.doctor.ui.feature.ops.AiDevicesScreen
import com.vellatra.doctor.ui.feature.ops.CareNetworkScreen
import com.vellatra.doctor.ui.feature.ops.CockpitScreen
import com.vellatra.doctor.ui.feature.ops.FamilyScreen
import com.vellatra.doctor.ui.feature.ops.PackageScreen
import com.vellatra.doctor.ui.feature.ops.SelectionScreen
import com.vellatra.doctor.ui.feature.patients.PatientDetailScreen
import com.vellatra.doctor.ui.feature.patients.PatientSharedScreen
import com.vellatra.doctor.ui.feature.patients.PatientsScreen
import com.vellatra.doctor.ui.feature.pharmacy.PharmacyScreen
import com.vellatra.doctor.ui.feature.plan.PlanScreen
import com.vellatra.doctor.ui.feature.points.PointsScreen
import com.vellatra.doctor.ui.feature.prescriptions.PrescriptionsScreen
import com.vellatra.doctor.ui.feature.privacy.PrivacyScreen
import com.vellatra.doctor.ui.feature.pulse.PulseScreen
import com.vellatra.doctor.ui.feature.reason.ReasonScreen
import com.vellatra.doctor.ui.feature.recordcheck.RecordCheckScreen
import com.vellatra.doctor.ui.feature.records.RecordDetailScreen
import com.vellatra.doctor.ui.feature.records.RecordInsightsScreen
import com.vellatra.doctor.ui.feature.records.RecordMaskedScreen
import com.vellatra.doctor.ui.feature.records.RecordsScreen
import com.vellatra.doctor.ui.feature.register.RegisterScreen
import com.vellatra.doctor.ui.feature.rxadjust.RxAdjustScreen
import com.vellatra.doctor.ui.feature.rxconfirm.RxConfirmScreen
import com.vellatra.doctor.ui.feature.safety.SafetyScreen
import com.vellatra.doctor.ui.feature.search.GlobalSearchScreen
import com.vellatra.doctor.ui.feature.sediment.SedimentScreen
import com.vellatra.doctor.ui.feature.settings.SettingsScreen
import com.vellatra.doctor.ui.feature.spaces.SpacesScreen
import com.vellatra.doctor.ui.feature.state.StateScreen
import com.vellatra.doctor.ui.feature.steady.SteadyScreen
import com.vellatra.doctor.ui.feature.taskplan.TaskPlanScreen
import com.vellatra.doctor.ui.feature.teaching.TeachingScreen
import com.vellatra.doctor.ui.feature.todo.TodoCenterScreen
import com.vellatra.doctor.ui.feature.tongue.TongueScreen
import com.vellatra.doctor.ui.feature.tracking.TrackingScreen
import com.vellatra.doctor.ui.feature.transcript.TranscriptScreen
import com.vellatra.doctor.ui.feature.trends.TrendsScreen
import com.vellatra.doctor.ui.feature.twin.TwinScreen
import com.vellatra.doctor.ui.feature.update.AppUpdateDialog
import com.vellatra.doctor.ui.feature.versions.VersionsScreen
import com.vellatra.doctor.ui.feature.visit.ClinicScreen
import com.vellatra.doctor.ui.feature.visit.ExamEditorScreen
import com.vellatra.doctor.ui.feature.visit.LiveVisitScreen
import com.vellatra.doctor.ui.feature.visit.PostVisitScreen
import com.vellatra.doctor.ui.feature.visit.PreVisitScreen
import com.vellatra.doctor.ui.feature.visit.StructuredFourExamScreen
import com.vellatra.doctor.ui.feature.voice.VoiceScreen
import com.vellatra.doctor.ui.feature.workbench.WorkbenchScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Route helpers of DoctorNav.kt whose screens do not compile yet, and their NavHost registrations.
// Each registration goes back into the NavHost in DoctorAppContent (DoctorNav.kt), and its helper
// back into DoctorNav.kt, once the screen it calls compiles.
private fun NavGraphBuilder.waitingRoutes(
    session: DoctorSession?,
    model: DoctorViewModel,
    controller: NavHostController,
    state: State<DoctorState>,
) {
            composable("workbench") { workbenchContent(model, controller, this, it) }
            composable("todo") { todoCenterContent(model, controller, this, it) }
            // With no session, the role check in patientsContent shows the no-permission state.
            composable("patients") { patientsContent(session, model, controller, this, it) }
            composable("shared/{subjectId}") { patientSharedContent(model, controller, this, it) }
            composable("exam/{id}") { ExamEditorRoute(model, controller, this, it) }
            composable(
                "exam-structured/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { StructuredFourExamRoute(model, controller, this, it) }
            // A missing path argument becomes "" via orEmpty, so the screen always receives a
            // non-null string.
            composable("patient/{id}") { PatientDetailRoute(model, controller, this, it) }
            composable("clinic") { ClinicRoute(model, controller, this, it) }
            composable("pre/{id}") { preVisitDestination(model, controller, this, it) }
            composable("live/{id}") { liveVisitDestination(model, controller, this, it) }
            composable("glasseshud/{id}") { glassesHudDestination(model, controller, this, it) }
            composable("voice/{id}") { voiceDestination(model, controller, this, it) }
            composable("pulse/{id}") { pulseDestination(model, controller, it) }
            composable("state/{id}") { stateDestination(model, controller, it) }
            composable("plan/{id}") { planDestination(model, controller, it) }
            composable("safety/{id}") { safetyDestination(model, controller, it) }
            composable("hdeb/{id}") { hdebDestination(model, controller, it) }
            composable("graph/{id}") { graphDestination(model, controller, it) }
            composable("memory/{id}") { memoryDestination(model, controller, it) }
            composable("loop/{id}") { loopDestination(model, controller, it) }
            composable("offline/{id}") { offlineDestination(model, controller, it) }
            composable("post/{id}") { postVisitDestination(model, controller, it) }
            composable("versions/{id}") { versionsDestination(model, controller, it) }
            composable("complete/{id}") { completeDestination(model, controller, it) }
            composable("trends/{id}") { trendsDestination(model, controller, it) }
            composable("points/{id}") { pointsDestination(model, controller, it) }
            composable("transcript/{id}") { transcriptDestination(model, controller, it) }
            composable("insight/{id}") { InsightRoute(model, controller, it) }
            composable("hints/{id}") { HintsRoute(model, controller, it) }
            composable("assist/{id}") { AssistRoute(model, controller, it) }
            composable("rxconfirm/{id}") { RxConfirmRoute(model, controller, it) }
            composable("evidence/{id}") { EvidenceRoute(model, controller, it) }
            composable("capturedone/{id}") { CaptureDoneRoute(model, controller, it) }
            composable("recordcheck/{id}") { RecordCheckRoute(model, controller, it) }
            composable("rxadjust/{id}", content = composableRxAdjust(model, controller))
            composable("steady/{id}", content = composableSteady(model, controller))
            composable("face/{id}", content = composableFace(model, controller))
            composable("tongue/{id}", content = composableTongue(model, controller))
            composable("interview/{id}", content = composableInterview(model, controller))
            composable("capture/{id}", content = composableCapture(model, controller))
            // "agent" with no segment opens the entry screen. "agent/{id}" opens the assembly
            // screen for that id.
            composable("agent", content = composableAgentMonitor(model, controller))
            composable("agent/{id}") { agentEntry(model, controller, it) }
            composable("taskplan/{id}") { taskPlanEntry(model, controller, it) }
            composable("reason/{id}") { reasonEntry(model, controller, it) }
            composable("tracking/{id}") { trackingEntry(model, controller, it) }
            composable("twin/{id}") { twinEntry(model, controller, it) }
            composable("sediment/{id}") { sedimentEntry(model, controller, it) }
            composable("consult") { consultEntry(model, controller, it) }
            composable("consult/{consultId}") { consultDetailRoute(model, controller, it) }
            composable("records") { recordsRoute(model, controller, it) }
            composable("records/detail/{recordId}") { recordDetailRoute(model, controller, it) }
            // This literal route has a single segment after "records/", so it does not clash with
            // "records/detail/{recordId}" or "records/masked/{id}".
            composable("records/insights") { recordInsightsRoute(model, controller, it) }
            composable("records/masked/{id}") { recordMaskedRoute(model, controller, it) }
            composable("prescriptions") { PrescriptionsScreen(model) }
            composable("pharmacy") { pharmacyRoute(session, model, controller, state, it) }
            composable("care") { careMessageContent(model, controller, it) }
            composable("followup") { followUpContent(model, controller, it) }
            composable(
                "family/{subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType }),
            ) { AppFamilyEntry(model, controller, this, it) }
            composable("network") { AppCareNetworkEntry(model, controller, this, it) }
            // The query key in the URL is subject_id, while the argument it fills is named
            // subjectId, so callers must write "selection?subject_id=..." and the screen reads
            // "subjectId". With no query the value is "".
            composable(
                "selection?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { AppSelectionEntry(model, controller, this, it) }
            composable("cockpit/{subjectId}") { cockpitRoute(model, controller, it) }
            composable("instrument/{subjectId}") { caseOpsRoute(model, controller, it) }
            // This uses the same subject_id-to-subjectId mapping as the selection route. Omitting
            // the query gives "" rather than failing to match.
            composable(
                "packages?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { AppPlanEntry(model, controller, this, it) }
            composable("devices") { AiDevicesComposable(model, controller, this, it) }
}

@Composable
private fun workbenchContent(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Only collaboration navigates single-top here; every other link pushes a new
    // back-stack entry on each tap.
    WorkbenchScreen(
        vm = model,
        onOpenClinic = { controller.navigate("clinic") },
        onOpenRecords = { controller.navigate("records") },
        onOpenPrescriptions = { controller.navigate("prescriptions") },
        onOpenFollowUp = { controller.navigate("followup") },
        onOpenCollaboration = { controller.navigate("collaboration") { launchSingleTop = true } },
        onOpenAgentMonitor = { controller.navigate("agent") },
        onOpenJourney = { controller.navigate("journey") },
        onOpenHub = { controller.navigate("hub") },
        onOpenRegister = { controller.navigate("register") },
        onOpenSpaces = { controller.navigate("spaces") },
        onOpenCapabilities = { controller.navigate("capabilities") },
        onOpenInsights = { controller.navigate("records/insights") },
        onOpenIntervention = { controller.navigate("network") },
        onOpenUnifiedSupply = { controller.navigate(DoctorRoutes.selection()) },
        onOpenPersonalPlan = { controller.navigate(DoctorRoutes.packages()) },
        onOpenDevices = { controller.navigate("devices") },
        onOpenTools = { controller.navigate("clinical-tools") }
    )
}


@Composable
private fun todoCenterContent(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Single-top on these links stops repeated taps from stacking duplicate destinations, so one
    // back press leaves each one.
    TodoCenterScreen(
        vm = model,
        onBack = { controller.popBackStack() },
        onOpenEncounter = { controller.navigate(DoctorRoutes.visitFor(it)) { launchSingleTop = true } },
        onOpenPost = { controller.navigate(DoctorRoutes.post(it)) { launchSingleTop = true } },
        onOpenPharmacy = { controller.navigate("pharmacy") { launchSingleTop = true } },
        onOpenPrescriptions = { controller.navigate("prescriptions") { launchSingleTop = true } },
        onOpenFollowUp = { controller.navigate("followup") { launchSingleTop = true } },
        onOpenConsult = { controller.navigate("consult") { launchSingleTop = true } }
    )
}

@Composable
private fun patientsContent(
    session: DoctorSession?,
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // 当前角色看不到 patients → 展示无权态，不进入患者页。
    if (!DoctorSurface.isVisible(session?.role, "patients")) {
        NoPermissionState(message = "\u836f\u5e08\u4e0d\u8fdb\u5165\u60a3\u8005\u57df\uff1b\u8bf7\u4ece\u5ba1\u65b9\u4e0e\u5904\u65b9\u5f00\u59cb\u3002")
        // Returning early means PatientsScreen is never composed for a role without the patients
        // surface. A null session passes a null role to the visibility check.
        return
    }
    // onOpenPatient receives an item and reads its id, while onEvent receives the id
    // directly.
    PatientsScreen(
        vm = model,
        onOpenPatient = { controller.navigate(DoctorRoutes.patient(it.id)) },
        onEvent = { patientId -> controller.navigate(DoctorRoutes.cockpit(patientId)) }
    )
}

@Composable
private fun patientSharedContent(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Arguments or the subjectId key may be absent; orEmpty means the screen always receives a
    // non-null string.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    PatientSharedScreen(
        vm = model,
        subjectId = subjectId,
        onBack = { controller.popBackStack() }
    )
}

@Composable
private fun ExamEditorRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing arguments bundle or "id" key becomes an empty string, so the screen always gets a
    // non-null patient id.
    val pid = backStackEntry.arguments?.getString("id").orEmpty()
    // The back callback pops this entry and returns to whichever screen opened the editor.
    ExamEditorScreen(model, pid) { navController.popBackStack() }
}

@Composable
private fun StructuredFourExamRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Reads the same "id" argument as the exam editor; the empty-string fallback applies here too.
    val pid = backStackEntry.arguments?.getString("id").orEmpty()
    StructuredFourExamScreen(model, pid) { navController.popBackStack() }
}

@Composable
private fun PatientDetailRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val pid = backStackEntry.arguments?.getString("id").orEmpty()
    // Each callback builds its route from the id the screen hands back, not from pid. Records is
    // the one fixed "records" route and carries no patient id.
    PatientDetailScreen(
        model = model,
        patientId = pid,
        onBack = { navController.popBackStack() },
        onOpenAssess = { navController.navigate(DoctorRoutes.visitFor(it)) },
        onOpenCapture = { navController.navigate(DoctorRoutes.capture(it)) },
        onOpenAgent = { navController.navigate(DoctorRoutes.agent(it)) },
        onOpenConsent = { navController.navigate(DoctorRoutes.consent(it)) },
        onOpenPulse = { navController.navigate(DoctorRoutes.pulse(it)) },
        onOpenState = { navController.navigate(DoctorRoutes.state(it)) },
        onOpenPlan = { navController.navigate(DoctorRoutes.plan(it)) },
        onOpenSafety = { navController.navigate(DoctorRoutes.safety(it)) },
        onOpenHdeb = { navController.navigate(DoctorRoutes.hdeb(it)) },
        onOpenGraph = { navController.navigate(DoctorRoutes.graph(it)) },
        onOpenMemory = { navController.navigate(DoctorRoutes.memory(it)) },
        onOpenReason = { navController.navigate(DoctorRoutes.reason(it)) },
        onOpenTracking = { navController.navigate(DoctorRoutes.tracking(it)) },
        onOpenTwin = { navController.navigate(DoctorRoutes.twin(it)) },
        onOpenShared = { navController.navigate(DoctorRoutes.shared(it)) },
        onOpenExamEditor = { navController.navigate(DoctorRoutes.examEditor(it)) },
        onOpenTaskPlan = { navController.navigate(DoctorRoutes.taskplan(it)) },
        onOpenSteady = { navController.navigate(DoctorRoutes.steady(it)) },
        onOpenRecords = { navController.navigate("records") },
        onOpenInstrument = { navController.navigate(DoctorRoutes.instrument(it)) },
    )
}

@Composable
private fun ClinicRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // This route reads no arguments from the back stack entry. Visits open by visit id through the
    // live route.
    ClinicScreen(
        model = model,
        onOpenAssess = { navController.navigate(DoctorRoutes.visitFor(it)) },
        onOpenVisit = { vid -> navController.navigate(DoctorRoutes.live(vid)) },
    )
}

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
    PreVisitScreen(
        vm = model,
        encounterId = id,
        onBack = onBack,
        onStartLive = onLive,
        onOpenPost = onPost,
        onOpenCapture = onCapture,
        onOpenAgent = onAgent,
        onOpenConsent = onConsent,
        onOpenPulse = onPulse,
        onOpenState = onState,
        onOpenPlan = onPlan,
        onOpenSafety = onSafety,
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onEnd = onPost,
        onOpenVoice = onVoice,
        onAction2 = onTranscript,
        onAction3 = onInsight,
        onAction4 = onEvidence,
        onAction5 = onHints,
        onAction6 = onAssist,
        onAction7 = onInterview,
        onAction8 = onGlassesHud,
    )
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
    GlassesHudScreen(model = model, encounterId = id, onBack = onBack)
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenPost = onPost,
        onOpenPatient = onPatient,
    )
}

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
private fun AnimatedContentScope.postVisitDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  // A missing "id" argument becomes an empty string, which is still passed to the screen and to
  // every route builder below.
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  val onHome =
    remember(controller) {
      {
        // Pops every entry down to and including the existing "home", then pushes one fresh
        // "home", so the back stack ends with a single home and Back leaves the graph.
        controller.navigate("home") {
          popUpTo("home") { inclusive = true }
          launchSingleTop = true
        }
        Unit
      }
    }
  // Keyed on id as well, so a new consultation id rebuilds these callbacks instead of reusing ones
  // holding the old id.
  val onSafety = remember(controller, id) { { controller.navigate(DoctorRoutes.safety(id)); Unit } }
  val onSediment = remember(controller, id) { { controller.navigate(DoctorRoutes.sediment(id)); Unit } }
  val onVersions = remember(controller, id) { { controller.navigate(DoctorRoutes.versions(id)); Unit } }
  val onComplete = remember(controller, id) { { controller.navigate(DoctorRoutes.complete(id)); Unit } }
  val onRecordCheck =
    remember(controller, id) { { controller.navigate(DoctorRoutes.recordCheck(id)); Unit } }
  val onRxAdjust =
    remember(controller, id) { { controller.navigate(DoctorRoutes.rxAdjust(id)); Unit } }
  // The segment comes in at call time, so only the controller is a remember key.
  val onMasked = remember(controller) {
    { segment: String ->
      controller.navigate(DoctorRoutes.masked(segment))
      Unit
    }
  }
  PostVisitScreen(
    model = model,
    consultationId = id,
    onBack = onBack,
    onHome = onHome,
    onSafety = onSafety,
    onSediment = onSediment,
    onVersions = onVersions,
    onComplete = onComplete,
    onRecordCheck = onRecordCheck,
    onRxAdjust = onRxAdjust,
    onMaskedClick = onMasked,
  )
}

@Composable
private fun AnimatedContentScope.versionsDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  VersionsScreen(vm = model, encounterId = id, onBack = onBack)
}

@Composable
private fun AnimatedContentScope.completeDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  // 回到术后页;launchSingleTop 避免重复入栈。
  val onPost =
    remember(controller, id) {
      {
        // launchSingleTop stops a second copy of the post page being pushed when it is already on
        // top.
        controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
        Unit
      }
    }
  // 跳到随访页。
  val onFollowup =
    remember(controller) {
      {
        // A plain navigate, so "followup" is pushed above this page and Back returns here.
        controller.navigate("followup")
        Unit
      }
    }
  val onHome =
    remember(controller) {
      {
        // Same home reset as the post-visit page: clear through "home" and push a single new one.
        controller.navigate("home") {
          popUpTo("home") { inclusive = true }
          launchSingleTop = true
        }
        Unit
      }
    }
  CompleteScreen(vm = model, encounterId = id, onBack = onBack, onOpenPost = onPost, onOpenFollowUp = onFollowup, onBackHome = onHome)
}

@Composable
private fun AnimatedContentScope.trendsDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  TrendsScreen(vm = model, encounterId = id, onBack = onBack)
}

@Composable
private fun AnimatedContentScope.pointsDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  // 跳到 live 页,带 consultationId。
  val onLive =
    remember(controller, id) {
      {
        controller.navigate(DoctorRoutes.live(id)) { launchSingleTop = true }
        Unit
      }
    }
  PointsScreen(model = model, encounterId = id, onBack = onBack, onStartLive = onLive)
}

@Composable
private fun AnimatedContentScope.transcriptDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  // 转写稿 → insight 页,带 consultationId。
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  val onInsight = remember(controller, id) { { controller.navigate(DoctorRoutes.insight(id)); Unit } }
  TranscriptScreen(vm = model, encounterId = id, onBack = onBack, onOpenInsight = onInsight)
}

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
    RxAdjustScreen(vm = model, encounterId = id, onBack = onBack, onOpenPost = onPost)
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenLoop = onLoop,
        onOpenSteady = onCockpit,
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenDone = onCaptureDone,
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenConsent = onConsent,
        onOpenAgent = onAgent,
        onSubmitted = onCaptureDone,
        onOpenOffline = onOffline,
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
        vm = model,
        onBack = onBack,
        onOpenRun = onAgent,
    )
}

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
private fun AnimatedContentScope.consultEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // The detail id arrives as a lambda parameter when the callback is called, so the remembered
    // lambda needs only the controller as its key.
    ConsultScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { id: String -> controller.navigate(DoctorRoutes.consultDetail(id)) } })
}

@Composable

private fun AnimatedContentScope.consultDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // An absent argument is passed on as an empty string rather than null.
    val consultId = entry.arguments?.getString("consultId") ?: ""
    ConsultDetailScreen(
        vm = model,
        consultId = consultId,
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable

private fun AnimatedContentScope.recordsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    RecordsScreen(
        vm = model,
        onOpenRecord = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.recordDetail(id)) } },
        onOpenStats = remember(controller) { { controller.navigate("records/insights") } },
    )
}

@Composable

private fun AnimatedContentScope.recordDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // As with the consult route, a missing recordId is passed on as an empty string.
    val recordId = entry.arguments?.getString("recordId") ?: ""
    RecordDetailScreen(
        vm = model,
        recordId = recordId,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenPost = remember(controller) { { postId: String -> controller.navigate(DoctorRoutes.post(postId)) } },
        onOpenPatient = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.patient(id)) } },
        onOpenVersions = remember(controller) { { tid: String -> controller.navigate(DoctorRoutes.versions(tid)) } },
    )
}

@Composable

private fun AnimatedContentScope.recordInsightsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    RecordInsightsScreen(vm = model, onBack = remember(controller) { { controller.popBackStack() } })
}

@Composable

private fun AnimatedContentScope.recordMaskedRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing id is passed on as an empty string.
    val id = entry.arguments?.getString("id") ?: ""
    RecordMaskedScreen(
        vm = model,
        encounterId = id,
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable

private fun AnimatedContentScope.pharmacyRoute(
    session: DoctorSession?,
    model: DoctorViewModel,
    controller: NavHostController,
    state: State<DoctorState>,
    entry: NavBackStackEntry,
) {
    // A missing session counts as not a pharmacist. The role is checked before the platform flag,
    // so non-pharmacists see the role message whatever the compliance setting.
    if (session?.role != DoctorRole.PHARMACIST) {
        NoPermissionState(message = "审方与调配仅药师可用；医师请从处方与审方查看状态。")
    } else if (!state.value.compliance.thirdPartyDrugPlatform) {
        NoPermissionState(message = "机构未开通药品第三方平台，药事写操作已停用。")
    } else {
        PharmacyScreen(vm = model, onBack = remember(controller) { { controller.popBackStack() } }, false)
    }
}

// Navigation destination builders for care messages, follow-up,
// and knowledge browsing, which wire screen callbacks to controller navigation.

@Composable
private fun AnimatedContentScope.careMessageContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    CareMessageScreen(vm = model, onBack = { controller.popBackStack() })
}
@Composable
private fun AnimatedContentScope.followUpContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    FollowUpScreen(
        vm = model,
        onOpenRecord = { controller.navigate(DoctorRoutes.post(it)) },
        onOpenPatient = { controller.navigate(DoctorRoutes.loop(it)) },
        onOpenEncounter = { controller.navigate(DoctorRoutes.steady(it)) },
        onGoToRecords = { controller.navigate("records") },
    )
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

// Route builders of the navigation graph for the instrument, family, care-network,
// selection and plan destinations. Each one wires its screen to the back stack
// controller. Declared elsewhere in this file:
//   @Composable private fun OpsRoleGate(model: DoctorViewModel, onBack: () -> Unit, subtitle: String, content: @Composable () -> Unit)
//   @Composable private fun PackageScreenContent(model: DoctorViewModel, caseId: String, controller: NavHostController)
@Composable
private fun AppInstrumentEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    subjectId: String,
) {
    // Each navigation lambda is keyed on the controller, so the screen gets the same instances
    // across recompositions and only gets new ones when the controller changes.
    val navigateCapture = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.capture(id)) } }
    val navigateState = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.state(id)) } }
    val navigateHdeb = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.hdeb(id)) } }
    val navigatePlan = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.plan(id)) } }
    val navigateSteady = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.steady(id)) } }
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    // Records is reached by a fixed route string that carries no subject id, unlike the
    // DoctorRoutes builders above.
    val navigateRecords = remember(controller) { { controller.navigate("records") } }
    InstrumentScreen(
        model = model,
        subjectId = subjectId,
        onBack = { controller.popBackStack() },
        onNavigateCapture = navigateCapture,
        onNavigateState = navigateState,
        onNavigateHdeb = navigateHdeb,
        onNavigatePlan = navigatePlan,
        onNavigateSteady = navigateSteady,
        onNavigateRecords = navigateRecords,
        onNavigateCockpit = navigateCockpit,
    )
}

@Composable
private fun AppFamilyEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // A missing subjectId argument becomes an empty string rather than null, so FamilyScreen
    // always receives a non-null id.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    val navigateNetwork = remember(controller) { { controller.navigate("network") } }
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "家庭日常",
    ) {
        FamilyScreen(
            vm = model,
            subjectId = subjectId,
            onBack = { controller.popBackStack() },
            onOpenCockpit = navigateCockpit,
            onOpenNetwork = navigateNetwork,
        )
    }
}

@Composable
private fun AppCareNetworkEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The selection route is built without an id here, so the selection destination then reads an
    // empty subjectId through orEmpty.
    val navigateSelection = remember(controller) { { controller.navigate(DoctorRoutes.selection()) } }
    val navigateFamily = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.family(id)) } }
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    // This destination takes no subject id; the family and cockpit lambdas receive one from the
    // screen itself.
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "三级专业干预网络",
    ) {
        CareNetworkScreen(
            vm = model,
            onBack = { controller.popBackStack() },
            onOpenSelection = navigateSelection,
            onOpenFamily = navigateFamily,
            onOpenPatient = navigateCockpit,
        )
    }
}

@Composable
private fun AppSelectionEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // As in the family entry, an absent subjectId is passed on as an empty string.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "医养选品",
    ) {
        SelectionScreen(
            vm = model,
            subjectId = subjectId,
            onBack = { controller.popBackStack() },
            onOpenCockpit = navigateCockpit,
        )
    }
}

  @Composable
  private fun PackageScreenContent(
      model: DoctorViewModel,
      caseId: String,
      controller: NavHostController,
  ) {
      PackageScreen(
          vm = model,
          subjectId = caseId,
          onBack = { controller.popBackStack() },
          onOpenCockpit = { controller.navigate(DoctorRoutes.cockpit(it)) },
          onOpenSelection = { controller.navigate(DoctorRoutes.selection(it)) },
          onPickPatient = { controller.navigate(DoctorRoutes.packages(it)) { launchSingleTop = true } },
      )
  }

  @Composable
  private fun AiDevicesContent(
      model: DoctorViewModel,
      controller: NavHostController,
  ) {
      AiDevicesScreen(
          vm = model,
          onBack = { controller.popBackStack() },
          onOpenKnowledge = { controller.navigate("knowledge") },
          onOpenMe = { controller.navigate("me") },
      )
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
    OpsRoleGate(model, onBack, "医案仪主线") { AppInstrumentEntry(model, controller, subjectId) }
}

@Composable
private fun AppPlanEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The subjectId read here falls back to an empty string when the argument is absent, and
    // PackageScreenContent receives it as is.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    // The plan entry passes the controller into PackageScreenContent, so any navigation out of the plan is
    // decided there.
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "一人一方套餐",
    ) {
        PackageScreenContent(model, subjectId, controller)
    }
}

  @Composable
  private fun AiDevicesComposable(
      model: DoctorViewModel,
      controller: NavHostController,
      @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
      @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
  ) {
      // The subtitle is also the screen name written to the audit record.
      OpsRoleGate(model, { controller.popBackStack() }, "AI 医疗设备") {
          AiDevicesContent(model = model, controller = controller)
      }
  }
