package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.collaboration.CollaborationScreen
import com.vellatra.doctor.ui.feature.home.HomeScreen
import com.vellatra.doctor.ui.feature.search.GlobalSearchScreen

// Composable content for the home, collaboration and global search destinations. Each
// callback navigates on the given controller.
@Composable
private fun AnimatedContentScope.DoctorAppHomeRoute(controller: NavHostController, model: DoctorViewModel) {
    // Only visit, pre-visit, patient, patients, workbench and cockpit use launchSingleTop, so a
    // repeated tap reuses that entry when it is already on top; the other list routes push a new
    // entry on every tap.
    HomeScreen(
        model = model,
        onOpenVisit = { controller.navigate(DoctorRoutes.visitFor(it)) { launchSingleTop = true } },
        onOpenPre = { controller.navigate(DoctorRoutes.pre(it.id)) { launchSingleTop = true } },
        onOpenPatient = { controller.navigate(DoctorRoutes.patient(it.id)) { launchSingleTop = true } },
        onOpenPatients = { controller.navigate("patients") { launchSingleTop = true } },
        onOpenTodo = { controller.navigate("todo") },
        onOpenRecords = { controller.navigate("records") },
        onOpenFollowupList = { controller.navigate("followup") },
        onOpenConsultList = { controller.navigate("consult") },
        onOpenCareList = { controller.navigate("care") },
        onOpenRouteEntry = { controller.navigate("workbench") { launchSingleTop = true } },
        onOpenClinic = { controller.navigate("clinic") },
        onOpenPrescriptions = { controller.navigate("prescriptions") },
        onOpenCockpit = { id ->
            controller.navigate(DoctorRoutes.cockpit(id)) { launchSingleTop = true }
        },
    )

}

@Composable
private fun AnimatedContentScope.DoctorAppCollaborationRoute(controller: NavHostController, model: DoctorViewModel) {
    // Consult, followup and care open the same routes as on the home screen; only pharmacy is
    // single-top here.
    CollaborationScreen(
        model = model,
        onOpenConsult = { controller.navigate("consult") },
        onOpenFollowup = { controller.navigate("followup") },
        onOpenCare = { controller.navigate("care") },
        onOpenPharmacy = { controller.navigate("pharmacy") { launchSingleTop = true } },
        onOpenTeaching = { controller.navigate("teaching") },
        onOpenNetwork = { controller.navigate("network") },
    )

}

@Composable
private fun AnimatedContentScope.DoctorAppGlobalSearchRoute(controller: NavHostController, model: DoctorViewModel) {
    // Order results open the whole prescriptions list, so the tapped order's value is not passed
    // on. Famous-case searches always start at page 1. onBack pops a single entry rather than
    // returning to a fixed route.
    GlobalSearchScreen(
        model = model,
        onBack = { controller.popBackStack() },
        onOpenPatient = { controller.navigate(DoctorRoutes.patient(it)) },
        onOpenRecord = { controller.navigate(DoctorRoutes.recordDetail(it)) },
        onOpenOrder = { controller.navigate("prescriptions") },
        onOpenKnowledge = { controller.navigate(DoctorRoutes.knowledge(it)) },
        onOpenVisit = { controller.navigate(DoctorRoutes.visitFor(it)) { launchSingleTop = true } },
        onOpenPatients = { controller.navigate("patients") },
        onOpenFamousCase = { controller.navigate(DoctorRoutes.famousCaseDetail(it)) },
        onOpenFamousSearch = { controller.navigate(DoctorRoutes.famousCases(it, 1)) },
        onOpenKnowledgeSearch = { name, cat, sub -> controller.navigate(DoctorRoutes.knowledgeBrowse(name, cat, sub)) },
        onOpenBayesDetail = { id -> controller.navigate(DoctorRoutes.clinicalTool(id)) },
    )

}
