package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.ui.feature.patients.PatientSharedScreen
import com.vellatra.doctor.ui.feature.patients.PatientsScreen
import com.vellatra.doctor.ui.feature.todo.TodoCenterScreen
import com.vellatra.doctor.ui.feature.workbench.WorkbenchScreen

// This excerpt of the DoctorNav file holds the composable destinations for the
// workbench, to-do centre, patients and shared patient screens, wiring each
// screen's callbacks to navigation on the given controller.

@Composable
private fun workbenchContent(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry
) {
    // Only collaboration and drug review navigate single-top here; every other link pushes a new
    // back-stack entry on each tap.
    WorkbenchScreen(
        model = model,
        onOpenClinic = { controller.navigate("clinic") },
        onOpenHealthRecords = { controller.navigate("records") },
        onOpenPrescriptionVault = { controller.navigate("prescriptions") },
        onOpenFollowUp = { controller.navigate("followup") },
        onOpenCollaboration = { controller.navigate("collaboration") { launchSingleTop = true } },
        onOpenAgent = { controller.navigate("agent") },
        onOpenJourney = { controller.navigate("journey") },
        onOpenRoleHub = { controller.navigate("hub") },
        onOpenRegister = { controller.navigate("register") },
        onOpenSpaces = { controller.navigate("spaces") },
        onOpenCapabilities = { controller.navigate("capabilities") },
        onOpenFamousCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onOpenBodyMetrics = { controller.navigate("records/insights") },
        onOpenNetwork = { controller.navigate("network") },
        onOpenSelection = { controller.navigate(DoctorRoutes.selection()) },
        onOpenPackages = { controller.navigate(DoctorRoutes.packages()) },
        onOpenDevices = { controller.navigate("devices") },
        onOpenDrugReview = {
            controller.navigate("patients") {
                // Single-top keeps a second patients entry from being pushed while patients is
                // already on top of the back stack.
                launchSingleTop = true
                // 回到患者页时恢复其已保存的状态
                restoreState = true
            }
        },
        onOpenClinicalTools = { controller.navigate("clinical-tools") }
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
        model = model,
        onBack = { controller.popBackStack() },
        onOpenVisit = { controller.navigate(DoctorRoutes.visitFor(it)) { launchSingleTop = true } },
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
    // onOpenCockpit receives an item and reads its id, while onOpenWorkbench receives the id
    // directly.
    PatientsScreen(
        model = model,
        onOpenCockpit = { controller.navigate(DoctorRoutes.patient(it.id)) },
        onOpenWorkbench = { patientId -> controller.navigate(DoctorRoutes.cockpit(patientId)) }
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
        model = model,
        subjectId = subjectId,
        onBack = { controller.popBackStack() }
    )
}
