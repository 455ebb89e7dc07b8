package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.instrument.InstrumentScreen
import com.vellatra.doctor.ui.feature.ops.CareNetworkScreen
import com.vellatra.doctor.ui.feature.ops.FamilyScreen
import com.vellatra.doctor.ui.feature.ops.SelectionScreen

// Route builders of the navigation graph for the instrument, family, care-network,
// selection and plan destinations. Each one wires its screen to the back stack
// controller. Declared elsewhere in this file:
//   @Composable private fun OpsRoleGate(model: DoctorViewModel, onBack: () -> Unit, title: String, content: @Composable () -> Unit)
//   @Composable private fun planContent(model: DoctorViewModel, subjectId: String, controller: NavHostController)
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
        title = "家庭日常",
    ) {
        FamilyScreen(
            model = model,
            subjectId = subjectId,
            onBack = { controller.popBackStack() },
            onNavigateCockpit = navigateCockpit,
            onNavigateNetwork = navigateNetwork,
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
        title = "三级专业干预网络",
    ) {
        CareNetworkScreen(
            model = model,
            onBack = { controller.popBackStack() },
            onNavigateSelection = navigateSelection,
            onNavigateFamily = navigateFamily,
            onNavigateCockpit = navigateCockpit,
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
        title = "医养选品",
    ) {
        SelectionScreen(
            model = model,
            subjectId = subjectId,
            onBack = { controller.popBackStack() },
            onNavigateCockpit = navigateCockpit,
        )
    }
}

@Composable
private fun AppPlanEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The subjectId read here falls back to an empty string when the argument is absent, and
    // planContent receives it as is.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    // The plan entry passes the controller into planContent, so any navigation out of the plan is
    // decided there.
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        title = "一人一方套餐",
    ) {
        planContent(model, subjectId, controller)
    }
}
