package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.patients.PatientDetailScreen
import com.vellatra.doctor.ui.feature.visit.ClinicScreen
import com.vellatra.doctor.ui.feature.visit.ExamEditorScreen
import com.vellatra.doctor.ui.feature.visit.StructuredFourExamScreen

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
