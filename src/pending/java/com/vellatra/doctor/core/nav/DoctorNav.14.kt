package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.session.DoctorState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.ui.feature.consult.ConsultDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeDetailScreen
import com.vellatra.doctor.ui.feature.mentor.MentorScreen
import com.vellatra.doctor.ui.feature.pharmacy.PharmacyScreen
import com.vellatra.doctor.ui.feature.records.RecordDetailScreen
import com.vellatra.doctor.ui.feature.records.RecordInsightsScreen
import com.vellatra.doctor.ui.feature.records.RecordMaskedScreen
import com.vellatra.doctor.ui.feature.records.RecordsScreen
import com.vellatra.doctor.ui.feature.settings.SettingsScreen

@Composable

private fun AnimatedContentScope.consultDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // An absent argument is passed on as an empty string rather than null.
    val consultId = entry.arguments?.getString("consultId") ?: ""
    ConsultDetailScreen(
        model = model,
        consultId = consultId,
        onBack = remember(controller) { { controller.popBackStack() } },
    )
}

@Composable

private fun AnimatedContentScope.knowledgeDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing or non-numeric index falls back to 0, so "abc" or an absent argument opens the
    // entry at index 0 instead of failing.
    val index = entry.arguments?.getString("index")?.toIntOrNull() ?: 0
    KnowledgeDetailScreen(
        model = model,
        index = index,
        onBack = remember(controller) { { controller.popBackStack() } },
        onGoTeaching = remember(controller) { { controller.navigate("spaces") } },
    )
}

@Composable

private fun AnimatedContentScope.settingsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    SettingsScreen(
        model = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onElderMode = remember(controller) { { controller.navigate("elder") } },
    )
}

@Composable

private fun AnimatedContentScope.mentorRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    MentorScreen(
        model = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onTeaching = remember(controller) { { controller.navigate("teaching") } },
        onPatient = remember(controller) { { id -> controller.navigate(DoctorRoutes.patient(id)) } },
        onPost = remember(controller) { { id -> controller.navigate(DoctorRoutes.post(id)) } },
    )
}

@Composable

private fun AnimatedContentScope.recordsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    RecordsScreen(
        model = model,
        onOpenConsult = remember(controller) { { id -> controller.navigate(DoctorRoutes.recordDetail(id)) } },
        onInsights = remember(controller) { { controller.navigate("records/insights") } },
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
        model = model,
        recordId = recordId,
        onBack = remember(controller) { { controller.popBackStack() } },
        onKnowledge = remember(controller) { { postId -> controller.navigate(DoctorRoutes.post(postId)) } },
        onSuggestFollowup = remember(controller) { { id -> controller.navigate(DoctorRoutes.patient(id)) } },
        onVersions = remember(controller) { { tid -> controller.navigate(DoctorRoutes.versions(tid)) } },
    )
}

@Composable

private fun AnimatedContentScope.recordInsightsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    RecordInsightsScreen(model = model, onBack = remember(controller) { { controller.popBackStack() } })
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
        model = model,
        recordId = id,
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
        PharmacyScreen(model = model, onBack = remember(controller) { { controller.popBackStack() } }, false)
    }
}
