package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.ui.feature.consult.ConsultDetailScreen
import com.vellatra.doctor.ui.feature.consult.ConsultScreen
import com.vellatra.doctor.ui.feature.followup.FollowUpScreen
import com.vellatra.doctor.ui.feature.messages.CareMessageScreen
import com.vellatra.doctor.ui.feature.patients.PatientDetailScreen
import com.vellatra.doctor.ui.feature.patients.PatientSharedScreen
import com.vellatra.doctor.ui.feature.patients.PatientsScreen
import com.vellatra.doctor.ui.feature.pharmacy.PharmacyScreen
import com.vellatra.doctor.ui.feature.plan.PlanScreen
import com.vellatra.doctor.ui.feature.prescriptions.PrescriptionsScreen
import com.vellatra.doctor.ui.feature.records.RecordDetailScreen
import com.vellatra.doctor.ui.feature.records.RecordInsightsScreen
import com.vellatra.doctor.ui.feature.records.RecordMaskedScreen
import com.vellatra.doctor.ui.feature.records.RecordsScreen
import com.vellatra.doctor.ui.feature.todo.TodoCenterScreen
import com.vellatra.doctor.ui.feature.workbench.WorkbenchScreen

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
            // A missing path argument becomes "" via orEmpty, so the screen always receives a
            // non-null string.
            composable("patient/{id}") { PatientDetailRoute(model, controller, this, it) }
            composable("plan/{id}") { planDestination(model, controller, it) }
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
