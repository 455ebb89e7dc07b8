/*
 * Builds the doctor app's navigation shell: it reads the session from the DoctorViewModel state,
 * picks the tab set and start route by role, and hosts a NavHost whose destinations read their
 * route arguments and turn each screen's callbacks into NavHostController calls. DoctorApp
 * composes first. While a signed-in session carries an error, it replaces the whole tree with an
 * error screen; otherwise it scales fonts, provides the search action and capability status as
 * composition locals, and hands off to the scaffold. The scaffold draws a bottom bar only when
 * selectedTabFor maps the current route pattern to one of the role's tabs, and the body puts an
 * offline banner above the routes. The family, care-network, selection, package, device, cockpit
 * and instrument destinations sit behind OpsRoleGate, which refuses pharmacists and records an
 * audit entry, while the patients, knowledge and pharmacy routes check the role themselves.
 */
package com.vellatra.doctor.core.nav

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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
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

// 底栏 Tab：路由、标签与图标。
private data class Tab(val route: String, val label: String, val icon: ImageVector)

// 临床角色的底栏 Tab
private val CLINICAL_TABS = listOf(
    Tab("home", "服务台", Icons.Outlined.GridView),
    Tab("patients", "患者", Icons.Outlined.Groups),
    Tab("clinic", "诊疗", Icons.Outlined.MedicalServices),
    Tab("collaboration", "协同", Icons.Outlined.FactCheck),
    Tab("me", "我的", Icons.Outlined.Person),
)

// 药师角色的底栏 Tab
private val PHARMACY_TABS = listOf(
    Tab("pharmacy", "审方", Icons.Outlined.FactCheck),
    Tab("prescriptions", "处方", Icons.Outlined.Description),
    Tab("me", "我的", Icons.Outlined.Person),
)

// 子页归属其父 Tab（子页无主 Tab，按此高亮）。
private val SECTION_TABS = mapOf(
    // 骨架/工作台/入口中枢 归首页
    "workbench" to "home",
    "agent" to "home",
    "journey" to "home",
    "hub" to "home",
    "register" to "home",
    "spaces" to "home",
    "todo" to "home",
    "search" to "home",
    // 诊疗分支
    "clinic" to "clinic",
    "records" to "clinic",
    "prescriptions" to "clinic",
    "followup" to "clinic",
    // 协同/看护/咨询 归协同分支
    "collaboration" to "collaboration",
    "care" to "collaboration",
    "pharmacy" to "collaboration",
    "consult" to "collaboration",
    "teaching" to "collaboration",
    "network" to "collaboration",
    // 我的分支
    "capabilities" to "me",
    "privacy" to "me",
    "audit" to "me",
    "settings" to "me",
    // 患者分支
    "patient/{id}" to "patients",
    "instrument/{subjectId}" to "patients",
    "shared/{subjectId}" to "patients",
    "exam/{id}" to "patients",
    "family/{subjectId}" to "patients",
    "devices" to "home",
    "knowledge" to "me",
    "knowledge/{index}" to "me",
    "mentor" to "me",
    "schemes" to "me",
    "schemes/{diseaseId}" to "me",
    "schemes/{diseaseId}/plan/{subjectId}" to "me",
    "clinical-tools" to "me",
    "clinical-tools/{toolId}" to "me",
    "elder" to "me",
    "knowledge-browse?tab={tab}&sub={sub}&q={q}&fav={fav}" to "me",
    "selection?subject_id={subjectId}" to "home",
    "packages?subject_id={subjectId}" to "home",
)

/** 按角色取底栏 Tab：药师用审方 Tab，其余角色用临床 Tab。 */
private fun tabsFor(role: DoctorRole?): List<Tab> = when (role) {
    // Only PHARMACIST gets the three-tab pharmacy set. A null role (no session) and every other
    // role fall to CLINICAL_TABS, so the login screen also computes clinical tabs, although
    // doctorAppBody draws no bar without a session.
    DoctorRole.PHARMACIST -> PHARMACY_TABS
    else -> CLINICAL_TABS
}

/** 角色的导航根路由：药师落审方，其余落首页。 */
private fun rootFor(role: DoctorRole?): String = when (role) {
    // Must stay in step with tabsFor: the root is the first tab of the matching set ("pharmacy" or
    // "home"). It is the NavHost start destination when signed in and the target the session
    // effect navigates to right after login.
    DoctorRole.PHARMACIST -> "pharmacy"
    else -> "home"
}

/** 按当前路由归属 Tab；命中不到返回 null（隐藏底栏）。 */
private fun selectedTabFor(route: String?, tabs: List<Tab>): String? = when {
    // The route here is the destination pattern taken from the back stack, such as "patient/{id}",
    // not a filled-in path, which is why SECTION_TABS keys carry placeholders. Null occurs before
    // the NavHost has a current entry and hides the bar.
    route == null -> null
    // An exact tab match wins before any prefix rule or map lookup. So a pharmacist on
    // "prescriptions" highlights that tab even though SECTION_TABS would send "prescriptions" to
    // "clinic"; for a clinician the same route falls through and lands on "clinic".
    tabs.any { it.route == route } -> route
    // Every "records/..." sub-route borrows the parent of "records", which is "clinic". takeIf
    // drops it when the role has no such tab, so a pharmacist on "records/detail/{recordId}" gets
    // null and the bar disappears.
    route.startsWith("records/") -> (SECTION_TABS["records"])?.takeIf { r -> tabs.any { it.route == r } }
    // 知识各子页 → 归「我的」
    route.startsWith("knowledge/") || route.startsWith("knowledge-browse") -> tabs.firstOrNull { it.route == "me" }?.route
    // 临床工具库各子页 → 归「我的」
    route.startsWith("clinical-tools") -> tabs.firstOrNull { it.route == "me" }?.route
    // 名家名案各页 → 归「我的」
    route.startsWith("famous-cases") -> tabs.firstOrNull { it.route == "me" }?.route
    // 病种方案各页 → 归「我的」
    route.startsWith("schemes") -> tabs.firstOrNull { it.route == "me" }?.route
    // 医护驾驶舱各子页 → 归患者分支
    route.startsWith("cockpit/") -> tabs.firstOrNull { it.route == "patients" }?.route
    // The prefix arm runs before the SECTION_TABS entry for "family/{subjectId}". Like the cockpit
    // arm, it needs a "patients" tab, so with PHARMACY_TABS it yields null. Routes no arm handles
    // fall to the map: "pharmacy" for a clinician gives "collaboration", which CLINICAL_TABS
    // contains.
    route.startsWith("family/") -> tabs.firstOrNull { it.route == "patients" }?.route
    else -> SECTION_TABS[route]?.takeIf { r -> tabs.any { it.route == r } }
}

// Root composable: wires the session, navigation, font scaling and update checks together
// and picks the screen to show.
@Composable
fun DoctorApp(
    model: DoctorViewModel,
    initialDeepLink: String? = null,
    onDeepLinkConsumed: () -> Unit = {},
) {
    // The State object itself is handed down to doctorAppBody and DoctorAppContent, which read its
    // value there; the delegated property below is what DoctorApp reads for the session, error and
    // settings.
    val uiState = model.state.collectAsState()
    val state by uiState
    // One controller for the whole app: the launched effects, the bottom bar and every destination
    // below navigate through this instance, so it must not be recreated per screen.
    val navController = rememberNavController()
    val session = state.session
    // The tabs and the root both follow the session role; with no session they fall back to the
    // clinical tabs and "home".
    val tabs = tabsFor(session?.role)
    val root = rootFor(session?.role)
    // Tied to this composition, so a launched retry is cancelled if DoctorApp leaves composition.
    // In the shown code it only runs refreshNow from the error screen.
    val scope = rememberCoroutineScope()
    // While the remote service is unavailable, the user may browse the knowledge base instead.
    var knowledgeOpen by remember { mutableStateOf(false) }
    // Observing the back stack as state means each navigation recomposes DoctorApp with a new
    // route, tab and capability status.
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    // Null without a session or before the first destination exists; otherwise it is whatever
    // CapabilityCatalog.statusFor reports for the current route pattern, and it reaches screens
    // through LocalCapabilityStatus.
    val capabilityStatus = session?.let { currentRoute?.let(CapabilityCatalog::statusFor) }
    // Null here hides the bottom bar further down.
    val currentTab = selectedTabFor(currentRoute, tabs)
    // Read before the provider below overrides LocalDensity, so scaling always starts from the
    // system density and font scale instead of compounding on an already scaled value.
    val baseDensity = LocalDensity.current
    // LocalGlobalSearch carries null until a session exists. Signed in, it opens "search", and
    // launchSingleTop avoids pushing a second search page when search is already on top.
    val openGlobalSearch: (() -> Unit)? =
        if (session != null) {
            {
                navController.navigate("search") {
                    launchSingleTop = true
                }
            }
        } else {
            null
        }
    // Only the font scale changes; pixel density stays as the system gives it. The user setting is
    // clamped to 0.9..1.4 and multiplied into the system scale: a system scale of 1.1 and a
    // setting of 2.0 gives 1.1 × 1.4 = 1.54, while a setting of 0.5 is raised to 0.9.
    val scaledDensity =
        Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * state.settings.fontScale.coerceIn(0.9f, 1.4f),
        )
    // A signed-in session with an error replaces the entire app, NavHost included. Without a
    // session this branch is skipped, so the login route still shows even if an error is set.
    if (session != null && state.error != null) {
        // knowledgeOpen flips between the offline knowledge screen and the error screen. It is
        // remembered, so the choice survives recomposition while the error lasts.
        if (knowledgeOpen) {
            // Back from here only clears the flag and returns to the error screen; no route is
            // popped, because the NavHost is not composed in this state.
            KnowledgeScreen(model, {}, {}, {}, onBack = { knowledgeOpen = false })
        } else {
            // Retry launches refreshNow in the remembered scope, relogin calls logout, and the
            // last action opens the knowledge screen above by setting the flag.
            RemoteUnavailableScreen(
                state.error!!,
                { scope.launch { model.refreshNow() } },
                { model.logout() },
                { knowledgeOpen = true },
            )
        }
        // Returning early means the session effects, the deep-link effect and the NavHost are not
        // composed for now; they compose again once state.error becomes null.
        return
    }
    // Keyed on session, so this runs on first composition and again on every login or logout. It
    // reads currentRoute as it was captured in the composition that launched it.
    LaunchedEffect(session) {
        // Before the NavHost has set its graph (currentRoute still null) there is nothing to clear:
        // the graph starts at "login" without a session.
        if (session == null && currentRoute != null) {
            // On logout, the stack is replaced with login, so back cannot reach screens of the
            // session that ended.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        } else if (currentRoute == "login") {
            navController.navigate(root) {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    // Waits for a session and then opens the deep link once. It is keyed on both values, so a link
    // that arrives before login is applied right after login succeeds.
    LaunchedEffect(session, initialDeepLink) {
        if (session != null && !initialDeepLink.isNullOrBlank()) {
            // launchSingleTop prevents a second copy when the link's destination is already on top
            // of the stack.
            navController.navigate(initialDeepLink) { launchSingleTop = true }
            // Tells the caller that the link was used so it can clear it. If the caller then
            // passes null or a blank string, the restarted effect does nothing.
            onDeepLinkConsumed()
        }
    }
    // Everything inside, including the bottom bar and every destination, sees the scaled density,
    // the search action and the capability status.
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalGlobalSearch provides openGlobalSearch,
        LocalCapabilityStatus provides capabilityStatus,
    ) {
        // Session, tab and route are computed above and passed down as plain values; only
        // DoctorState travels as State.
        doctorAppBody(
            session = session,
            currentTab = currentTab,
            currentRoute = currentRoute,
            tabs = tabs,
            controller = navController,
            startRoute = root,
            model = model,
            uiState = uiState,
        )
    }
}

private fun doctorAppFlag(state: MutableState<Boolean>): Boolean = state.value

private fun doctorAppSetFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun doctorAppUpdateInfo(state: MutableState<UpdateInfo?>): UpdateInfo? = state.value

private fun doctorAppSetUpdate(
    state: MutableState<UpdateInfo?>,
    value: UpdateInfo?,
) {
    state.value = value
}

private fun doctorAppLaunchUpdate(
    scope: CoroutineScope,
    model: DoctorViewModel,
) {
    scope.launch { model.refresh() }
}

@Composable
private fun doctorAppBody(
    session: DoctorSession?,
    currentTab: String?,
    currentRoute: String?,
    tabs: List<Tab>,
    controller: androidx.navigation.NavHostController,
    startRoute: String,
    model: DoctorViewModel,
    uiState: State<DoctorState>,
) {
    // The scaffold padding, which includes the bottom bar's height when it is shown, is passed
    // into DoctorAppContent so route content is not drawn beneath the bar.
    Scaffold(
        containerColor = DoctorPalette.paper,
        bottomBar = {
            if (session != null && currentTab != null) {
                // The bottom bar needs both a session and a tab, so while either is null the
                // scaffold shows no bar.
                DoctorBottomBar(
                    currentRoute,
                    currentTab,
                    tabs,
                    controller,
                )
            }
        },
        content = { padding ->
            DoctorAppContent(
                session,
                controller,
                startRoute,
                model,
                uiState,
                padding,
            )
        },
    )
}

// Scaffold 主体：离线提示横幅与导航路由表。
@Composable
private fun DoctorAppContent(
    session: DoctorSession?,
    controller: NavHostController,
    startRoute: String,
    model: DoctorViewModel,
    state: State<DoctorState>,
    scaffoldPadding: PaddingValues
) {
    // This snapshot read ties this composable to DoctorState, so the banner text updates as
    // records or settings change.
    val bannerState = state.value
    // TopCenter keeps the width-limited column centred horizontally when the screen is wider than
    // 720dp.
    Box(
        modifier = Modifier.fillMaxSize().padding(scaffoldPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 宽屏时内容最大宽度限制为 720dp，并占满高度
        Column(Modifier.fillMaxHeight().widthIn(max = 720.dp)) {
        // The banner needs both a session and the offline setting. It sits in the column above the
        // NavHost, so it takes height from the routes instead of overlaying them.
        if (session != null && bannerState.settings.offlineMode) {
            // Counts the records still in DRAFT. With 3 drafts, the banner names 3 drafts awaiting
            // sync; with 0, it switches to the generic message about later sync.
            val drafts = bannerState.records.count { it.status == RecordStatus.DRAFT }
            OfflineBanner(
                text = if (drafts > 0) "离线模式：显示本机数据，$drafts 份草稿待联网同步。" else "离线模式：显示本机数据，修改将在联网后同步。"
            )
        }
        // Without a session the graph starts at login; with one it starts at the role root passed
        // in as startRoute.
        val startTarget = if (session == null) "login" else startRoute
        // weight(1f) gives the NavHost all the column height that the banner leaves.
        NavHost(controller, startDestination = startTarget, modifier = Modifier.weight(1f)) {
            // Login offers no navigation of its own; leaving it is done by the session effect in
            // DoctorApp once the model holds a session.
            composable("login") { LoginScreen(model) }
            composable("home") { DoctorAppHomeRoute(controller, model) }
            composable("collaboration") { DoctorAppCollaborationRoute(controller, model) }
            composable("search") { DoctorAppGlobalSearchRoute(controller, model) }
            // Capabilities needs only a back action, so it is built inline instead of through a
            // helper.
            composable("capabilities") { CapabilityScreen(onBack = { controller.popBackStack() }) }
            // Helpers written as plain functions get this AnimatedContentScope passed explicitly;
            // the extension helpers further down receive it as their receiver instead.
            composable("workbench") { workbenchContent(model, controller, this, it) }
            composable("todo") { todoCenterContent(model, controller, this, it) }
            // patients receives the session so the route can refuse roles for which
            // DoctorSurface.isVisible returns false.
            composable("patients") { patientsContent(session, model, controller, this, it) }
            composable("shared/{subjectId}") { patientSharedContent(model, controller, this, it) }
            // exam/{id} declares no argument type, so its id is read as a string by default;
            // exam-structured/{id} states the same type explicitly.
            composable("exam/{id}") { ExamEditorRoute(model, controller, this, it) }
            composable(
                "exam-structured/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { StructuredFourExamRoute(model, controller, this, it) }
            // The patient detail path and the shared and family paths all map to the patients tab
            // through SECTION_TABS.
            composable("patient/{id}") { PatientDetailRoute(model, controller, this, it) }
            composable("clinic") { ClinicRoute(model, controller, this, it) }
            composable("pre/{id}") { preVisitDestination(model, controller, this, it) }
            composable("live/{id}") { liveVisitDestination(model, controller, this, it) }
            composable("glasseshud/{id}") { glassesHudDestination(model, controller, this, it) }
            composable("voice/{id}") { voiceDestination(model, controller, this, it) }
            // From here on, extension helpers run with the scope as receiver, so only the model,
            // the controller and the back stack entry are passed.
            composable("pulse/{id}") { pulseDestination(model, controller, it) }
            composable("state/{id}") { stateDestination(model, controller, it) }
            composable("plan/{id}") { planDestination(model, controller, it) }
            composable("safety/{id}") { safetyDestination(model, controller, it) }
            composable("hdeb/{id}") { hdebDestination(model, controller, it) }
            composable("graph/{id}") { graphDestination(model, controller, it) }
            composable("memory/{id}") { memoryDestination(model, controller, it) }
            composable("loop/{id}") { loopDestination(model, controller, it) }
            composable("offline/{id}") { offlineDestination(model, controller, it) }
            composable("elder") { elderDestination(model, controller, it) }
            composable("journey") { journeyDestination(model, controller, it) }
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
            // These routes pass a factory result as content: the factory runs once while the graph
            // builder executes, capturing model and controller, and the returned lambda runs each
            // time the entry composes.
            composable("rxadjust/{id}", content = composableRxAdjust(model, controller))
            composable("steady/{id}", content = composableSteady(model, controller))
            composable("register", content = composableRegister(model, controller))
            composable("face/{id}", content = composableFace(model, controller))
            composable("tongue/{id}", content = composableTongue(model, controller))
            composable("interview/{id}", content = composableInterview(model, controller))
            composable("consent/{id}", content = composableConsent(model, controller))
            composable("capture/{id}", content = composableCapture(model, controller))
            // "agent" with no argument is the monitor list, while "agent/{id}" is a single run;
            // the monitor opens runs through the second pattern.
            composable("agent", content = composableAgentMonitor(model, controller))
            composable("agent/{id}") { agentEntry(model, controller, it) }
            composable("taskplan/{id}") { taskPlanEntry(model, controller, it) }
            composable("reason/{id}") { reasonEntry(model, controller, it) }
            composable("tracking/{id}") { trackingEntry(model, controller, it) }
            composable("twin/{id}") { twinEntry(model, controller, it) }
            composable("spaces") { spacesEntry(model, controller, it) }
            composable("hub") { hubEntry(model, controller, it) }
            composable("sediment/{id}") { sedimentEntry(model, controller, it) }
            composable("privacy") { privacyEntry(model, controller, it) }
            composable("audit") { auditEntry(model, controller, it) }
            composable("consult") { consultEntry(model, controller, it) }
            // The consult list route and this detail route share a prefix, but selectedTabFor has
            // no prefix arm for them, so only the plain "consult" highlights collaboration.
            composable("consult/{consultId}") { consultDetailRoute(model, controller, it) }
            // index is declared without a type, so it arrives as a string and knowledgeDetailRoute
            // parses it.
            composable("knowledge/{index}") { knowledgeDetailRoute(model, controller, it) }
            composable("settings") { settingsRoute(model, controller, it) }
            // Teaching is built inline and is reached from collaboration, mentor and knowledge
            // links.
            composable("teaching") { TeachingScreen(onBack = { controller.popBackStack() }, model = model) }
            composable("mentor") { mentorRoute(model, controller, it) }
            // All "records/..." routes highlight the clinic tab through the prefix arm in
            // selectedTabFor, not through map entries.
            composable("records") { recordsRoute(model, controller, it) }
            composable("records/detail/{recordId}") { recordDetailRoute(model, controller, it) }
            composable("records/insights") { recordInsightsRoute(model, controller, it) }
            composable("records/masked/{id}") { recordMaskedRoute(model, controller, it) }
            // Prescriptions receives only the model; the route passes it no back action and no
            // outgoing links.
            composable("prescriptions") { PrescriptionsScreen(model) }
            // pharmacy also takes the State so the route can read the compliance flag when it
            // composes.
            composable("pharmacy") { pharmacyRoute(session, model, controller, state, it) }
            composable("care") { careMessageContent(model, controller, it) }
            composable("followup") { followUpContent(model, controller, it) }
            // tab/sub/q/fav 作为 URI query 参数，均带默认值
            composable(
                "knowledge-browse?tab={tab}&sub={sub}&q={q}&fav={fav}",
                arguments = listOf(
                    navArgument("tab") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("sub") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("q") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fav") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { knowledgeContent(model, controller, it) }
            // The plain knowledge route checks role visibility; the knowledge-browse route above
            // performs no such check.
            composable("knowledge") { guardedKnowledgeContent(session, model, controller, it) }
            // Tool ids go into DoctorRoutes.clinicalTool, which has to produce a path matching
            // clinical-tools/{toolId}.
            composable("clinical-tools") {
                ClinicalToolsScreen(
                    onOpenTool = { id -> controller.navigate(DoctorRoutes.clinicalTool(id)) },
                    onBack = { controller.popBackStack() },
                )
            }
            // A missing toolId becomes an empty string, so the detail screen still composes.
            composable("clinical-tools/{toolId}") { entry ->
                ClinicalToolDetailScreen(
                    toolId = entry.arguments?.getString("toolId") ?: "",
                    onBack = { controller.popBackStack() },
                )
            }
            // SchemePane gets only an open callback; the disease id is inserted unencoded into the
            // path of the next route.
            composable("schemes") {
                SchemePane(
                    onOpen = { diseaseId -> controller.navigate("schemes/$diseaseId") },
                )
            }
            // Going to patients from a scheme uses launchSingleTop, so an existing patients page
            // on top is reused instead of stacked.
            composable(
                "schemes/{diseaseId}",
                arguments = listOf(navArgument("diseaseId") { type = NavType.StringType }),
            ) { entry ->
                SchemeDetailScreen(
                    diseaseId = entry.arguments?.getString("diseaseId") ?: "",
                    onBack = { controller.popBackStack() },
                    onGotoPatients = {
                        controller.navigate("patients") { launchSingleTop = true }
                    },
                )
            }
            // 进入后在 LaunchedEffect 中按 subjectId 交接，页面本身只放一个空白占位
            composable(
                "schemes/{diseaseId}/plan/{subjectId}",
                arguments = listOf(
                    navArgument("diseaseId") { type = NavType.StringType },
                    navArgument("subjectId") { type = NavType.StringType },
                ),
            ) { entry ->
                val subjectId = entry.arguments?.getString("subjectId") ?: ""
                // Keyed on subjectId, so the hand-off to doctorAppNavLaunch runs once per subject
                // for this entry and again if the subject changes.
                LaunchedEffect(subjectId) {
                    doctorAppNavLaunch(subjectId, controller)
                }
                Box(modifier = Modifier.fillMaxSize())
            }
            // All three query arguments have defaults, so a bare "famous-cases" resolves with q
            // empty, tab 0 and insights 0; insights is treated as a flag where only 1 counts.
            composable(
                "famous-cases?q={q}&tab={tab}&insights={insights}",
                arguments = listOf(
                    navArgument("q") { type = NavType.StringType; defaultValue = "" },
                    navArgument("tab") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("insights") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { entry ->
                FamousCasesScreen(
                    prefillQ = entry.arguments?.getString("q") ?: "",
                    initialTab = entry.arguments?.getInt("tab") ?: 0,
                    startInInsights = (entry.arguments?.getInt("insights") ?: 0) == 1,
                    onBack = { controller.popBackStack() },
                    onOpen = { id -> controller.navigate(DoctorRoutes.famousCaseDetail(id)) },
                )
            }
            // Following a related case uses launchSingleTop; because the top entry is already this
            // detail destination, the back stack does not grow by one entry per case viewed.
            composable("famous-cases/detail/{caseId}") { entry ->
                FamousCaseDetailScreen(
                    caseId = entry.arguments?.getString("caseId") ?: "",
                    onBack = { controller.popBackStack() },
                    onOpenCase = { id ->
                        controller.navigate(DoctorRoutes.famousCaseDetail(id)) { launchSingleTop = true }
                    },
                )
            }
            // me is a tab root for both roles, so its own route highlights it directly.
            composable("me") { meRoute(model, controller, it) }
            // cockpit and instrument are wrapped by OpsRoleGate inside their helpers, so
            // pharmacists see a refusal page rather than the screen.
            composable("cockpit/{subjectId}") { cockpitRoute(model, controller, it) }
            composable("instrument/{subjectId}") { caseOpsRoute(model, controller, it) }
            // family is gated the same way, and the prefix arm in selectedTabFor maps it to the
            // patients tab.
            composable(
                "family/{subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType }),
            ) { AppFamilyEntry(model, controller, this, it) }
            // network has no argument and is reached from collaboration, cockpit and family.
            composable("network") { AppCareNetworkEntry(model, controller, this, it) }
            // The query key is subject_id while the argument is named subjectId. Its empty default
            // lets the route open with no subject at all.
            composable(
                "selection?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { AppSelectionEntry(model, controller, this, it) }
            // Same arrangement as selection: the package route opens even when no subject is
            // given.
            composable(
                "packages?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { AppPlanEntry(model, controller, this, it) }
            // devices maps to the home tab in SECTION_TABS but is gated against pharmacists by its
            // helper.
            composable("devices") { AiDevicesComposable(model, controller, this, it) }
        }
        }
    }
}

// Composable content for the home, collaboration and global search destinations. Each
// callback navigates on the given controller.
@Composable
private fun AnimatedContentScope.DoctorAppHomeRoute(controller: NavHostController, model: DoctorViewModel) {
    // Opening a visit, a pre-visit, a patient, the patient list, the workbench or a cockpit uses
    // launchSingleTop; the other list links push a fresh entry each time.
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
    // Only the pharmacy link is single-top. pharmacyRoute itself refuses non-pharmacists, so a
    // clinician following it sees the no-permission message.
    CollaborationScreen(
        vm = model,
        onOpenConsult = { controller.navigate("consult") },
        onOpenFollowUp = { controller.navigate("followup") },
        onOpenCare = { controller.navigate("care") },
        onOpenPharmacy = { controller.navigate("pharmacy") { launchSingleTop = true } },
        onOpenTeaching = { controller.navigate("teaching") },
        onOpenNetwork = { controller.navigate("network") },
    )

}

@Composable
private fun AnimatedContentScope.DoctorAppGlobalSearchRoute(controller: NavHostController, model: DoctorViewModel) {
    // Every search result pushes a new entry except starting an encounter, which is single-top.
    // Ids and names arrive from the search screen at call time.
    GlobalSearchScreen(
        vm = model,
        onBack = { controller.popBackStack() },
        onOpenPatient = { controller.navigate(DoctorRoutes.patient(it)) },
        onOpenRecord = { controller.navigate(DoctorRoutes.recordDetail(it)) },
        onOpenPrescriptions = { controller.navigate("prescriptions") },
        onOpenKnowledge = { controller.navigate(DoctorRoutes.knowledge(it)) },
        onStartEncounter = { controller.navigate(DoctorRoutes.visitFor(it)) { launchSingleTop = true } },
        onOpenPatients = { controller.navigate("patients") },
        onOpenCase = { controller.navigate(DoctorRoutes.famousCaseDetail(it)) },
        onOpenClassic = { controller.navigate(DoctorRoutes.famousCases(it, 1)) },
        onOpenKnowledgeItem = { name, cat, sub -> controller.navigate(DoctorRoutes.knowledgeBrowse(name, cat, sub)) },
        onOpenTool = { id -> controller.navigate(DoctorRoutes.clinicalTool(id)) },
    )

}

// This excerpt of the DoctorNav file holds the composable destinations for the
// workbench, to-do centre, patients and shared patient screens, wiring each
// screen's callbacks to navigation on the given controller.

private fun navigatePostSingleTop(controller: NavHostController, id: String) {
    // Used by the live visit's end action; launchSingleTop keeps a post-visit page that is already
    // on top from being duplicated.
    controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
}

@Composable
private fun AnimatedContentScope.elderDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // None of these callbacks reads a route argument, so each is remembered against the controller
    // alone.
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // The voice callback receives its consult id from ElderScreen at call time.
    val toVoice = remember(controller) { { consultId: String -> controller.navigate(DoctorRoutes.voice(consultId)) } }
    val toPatients = remember(controller) { { controller.navigate("patients") } }
    val toRecords = remember(controller) { { controller.navigate("records") } }
    val toFollowup = remember(controller) { { controller.navigate("followup") } }
    ElderScreen(model, back, toVoice, toPatients, toRecords, toFollowup)
}

// Destination builders: each takes the view model, the nav controller and the
// back stack entry, and wires the screen's callbacks to navigation.

@Composable
private fun AnimatedContentScope.journeyDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  // Appending Unit types the lambda as () -> Unit instead of returning popBackStack's Boolean.
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  JourneyScreen(vm = model, onBack = onBack)
}

/**
 * Returns the content lambda for the register route; remember is allowed inside it because the
 * returned lambda is itself composable. onNext receives the newly registered id and opens capture
 * for it.
 */
private fun composableRegister(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onCapture = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.capture(id)); Unit } }
    RegisterScreen(
        vm = model,
        onBack = onBack,
        onNext = onCapture,
    )
}

/**
 * The consent id comes from the route, empty when absent. The capture action is keyed on that id,
 * so it never opens capture with the id of an earlier entry.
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenCapture = onCapture,
    )
}

@Composable
private fun AnimatedContentScope.spacesEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // The back action is remembered per controller, so recomposition hands SpacesScreen the same
    // lambda instance.
    SpacesScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.hubEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // The hub's second action opens the agent monitor list, not a single run.
    HubScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { controller.navigate("agent") } })
}

@Composable
private fun AnimatedContentScope.privacyEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // Privacy only needs a back action; audit below is built the same way.
    PrivacyScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.auditEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    AuditScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable

private fun AnimatedContentScope.knowledgeDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // The untyped index is parsed from its string form: "7" gives 7, while a missing or
    // non-numeric value such as "x" gives 0.
    val index = entry.arguments?.getString("index")?.toIntOrNull() ?: 0
    KnowledgeDetailScreen(
        vm = model,
        index = index,
        onBack = remember(controller) { { controller.popBackStack() } },
        onApply = remember(controller) { { controller.navigate("spaces") } },
    )
}

@Composable

private fun AnimatedContentScope.settingsRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // Beyond back, settings links only to the elder screen.
    SettingsScreen(
        vm = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenElder = remember(controller) { { controller.navigate("elder") } },
    )
}

@Composable

private fun AnimatedContentScope.mentorRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // The patient and post callbacks take their ids at call time, so keying them on the controller
    // alone is enough.
    MentorScreen(
        vm = model,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenTeaching = remember(controller) { { controller.navigate("teaching") } },
        onOpenPatient = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.patient(id)) } },
        onOpenPost = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.post(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.knowledgeContent(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // getInt returns the declared default of 0 when the query omits tab; the ?: only covers a
    // missing arguments bundle.
    val tab = (entry.arguments?.getInt("tab")) ?: 0
    val sub = (entry.arguments?.getInt("sub")) ?: 0
    // q defaults to an empty string, and KnowledgeScreen receives it as teachingQuery.
    val query = entry.arguments?.getString("q") ?: ""
    // Only fav=1 opens the materia list on its favourites.
    val favoritesOnly = (entry.arguments?.getInt("fav") ?: 0) == 1
    // For "knowledge-browse?tab=2&sub=0&fav=1", the screen starts on tab 2 at materia index 0 and
    // shows favourites only. The favourites link passes tab 2, sub 0 and fav true to
    // knowledgeBrowse.
    KnowledgeScreen(
        vm = model,
        onOpenTeaching = { controller.navigate("teaching") },
        onOpenMentor = { controller.navigate("mentor") },
        onOpenSpaces = { controller.navigate("spaces") },
        onOpenCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onOpenClassics = { controller.navigate(DoctorRoutes.famousCases(tab = 1)) },
        onOpenInsight = { controller.navigate(DoctorRoutes.famousCases(insights = true)) },
        onOpenFavorites = { controller.navigate(DoctorRoutes.knowledgeBrowse(tab = 2, sub = 0, fav = true)) },
        onOpenRwd = { controller.navigate("records") },
        onSchemeSelect = { controller.navigate("schemes/$it") },
        onOpenClinicalTools = { controller.navigate("clinical-tools") },
        onBack = { controller.popBackStack() },
        initialTab = tab,
        materiaIndex = sub,
        teachingQuery = query,
        favoritesOnly = favoritesOnly,
    )
}

@Composable
private fun AnimatedContentScope.guardedKnowledgeContent(session: DoctorSession?, model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // Roles for which DoctorSurface hides knowledge get only a message, and KnowledgeScreen is not
    // composed. This variant passes no back action and no initial tab, so KnowledgeScreen uses its
    // own defaults for them.
    if (!DoctorSurface.isVisible(session?.role, "knowledge")) {
        NoPermissionState(message = "知识库面向临床医师；药师请从审方与处方开始。")
    } else KnowledgeScreen(
        vm = model,
        onOpenTeaching = { controller.navigate("teaching") },
        onOpenMentor = { controller.navigate("mentor") },
        onOpenSpaces = { controller.navigate("spaces") },
        onOpenCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onOpenClassics = { controller.navigate(DoctorRoutes.famousCases(tab = 1)) },
        onOpenInsight = { controller.navigate(DoctorRoutes.famousCases(insights = true)) },
        onOpenFavorites = { controller.navigate(DoctorRoutes.knowledgeBrowse(tab = 2, sub = 0, fav = true)) },
        onOpenRwd = { controller.navigate("records") },
        onSchemeSelect = { controller.navigate("schemes/$it") },
        onOpenClinicalTools = { controller.navigate("clinical-tools") },
    )
}

@Composable
private fun AnimatedContentScope.meRoute(
    model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry,
) {
    // Each callback reads only the controller, so each is remembered against it alone.
    val onPrivacy = remember(controller) { { controller.navigate("privacy") } }
    val onAudit = remember(controller) { { controller.navigate("audit") } }
    val onConsult = remember(controller) { { controller.navigate("consult") } }
    val onSettings = remember(controller) { { controller.navigate("settings") } }
    val onMentor = remember(controller) { { controller.navigate("mentor") } }
    val onPharmacy = remember(controller) { { controller.navigate("pharmacy") } }
    // restoreState with launchSingleTop brings the workbench back with any state saved when it was
    // popped with saveState, instead of a blank copy.
    val onWorkbench = remember(controller) { { controller.navigate("workbench") { launchSingleTop = true; restoreState = true } } }
    val onCapabilities = remember(controller) { { controller.navigate("capabilities") } }
    // Logging out clears the whole back stack before showing the login screen.
    val onLogin = remember(controller) { { controller.navigate("login") { popUpTo(0) { inclusive = true } } } }
    // Arguments are positional, so their order must match MeScreen's parameter order exactly;
    // swapping two lambdas would compile and silently misroute.
    MeScreen(model, onPrivacy, onAudit, onConsult, onSettings, onMentor, onPharmacy, onWorkbench, onCapabilities, onLogin)
}

  // Pharmacists are blocked from the operations screens; the attempt is audited.
  @Composable
  private fun OpsRoleGate(
      model: DoctorViewModel,
      onBack: () -> Unit,
      subtitle: String,
      content: @Composable () -> Unit,
  ) {
      // The gate reads the session from the model's state itself rather than from a parameter, so
      // a login or a role change updates it directly.
      val state by model.state.collectAsState()
      val session = state.session
      // Only PHARMACIST is blocked; a null session or any other role falls through to the content.
      if (session?.role == DoctorRole.PHARMACIST) {
          // Keyed on Unit, so the audit is recorded once each time the blocked branch enters
          // composition, not on every recomposition.
          LaunchedEffect(Unit) {
              // The action title, the caller's subtitle, a fixed detail text and true are passed
              // in that order.
              model.recordAudit(
                  "阻断越权访问",
                  subtitle,
                  "药师尝试进入稳态作战",
                  true,
              )
          }
          // The refusal page fills the screen with its own top bar, whose back action is the
          // onBack the caller supplied.
          Column(
              modifier = Modifier
                  .fillMaxSize()
                  .background(DoctorPalette.paper),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start,
          ) {
              DoctorTopBar(
                  title = "无权访问",
                  onBack = onBack,
              )
              NoPermissionState(
                  title = "药师不进入稳态作战",
                  message = "药师请从审方 / 处方 / 我的进入；作战室、选品、套餐与设备仅对国医大师与跟诊学徒开放。",
              )
          }
      } else {
          // Any role other than PHARMACIST sees the wrapped content unchanged.
          content()
      }
  }

// Bottom navigation bar: a row of tabs in a warm paper band, where the selected tab
// is highlighted and tapping a tab navigates to its route.
@Composable
private fun DoctorBottomBar(
    currentRoute: String?,
    selectedRoute: String,
    tabs: List<Tab>,
    controller: NavHostController,
) {
    // The background is applied before navigationBarsPadding, so the warm band extends under the
    // system navigation bar while the tabs sit above it.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DoctorPalette.paperWarm)
            .navigationBarsPadding(),
    ) {
        // A 1dp divider across the top edge separates the bar from the content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab column takes an equal share through weight(1f), so both the three-tab and
            // five-tab sets fill the width evenly.
            tabs.forEach { tab ->
                val isActive = tab.route == selectedRoute
                Column(
                    Modifier
                        .weight(1f)
                        .clickable {
                            // Tapping the active tab from one of its sub-pages first tries to pop
                            // back to the tab's own entry, keeping its state. For example, on
                            // "patient/{id}" under patients, tapping patients returns to the
                            // existing "patients" entry.
                            if (isActive && currentRoute != tab.route) {
                                // popBackStack returns false when the tab route is not on the
                                // stack, for example after a deep link straight to a sub-page; the
                                // tab is then opened as a fresh switch instead.
                                if (!controller.popBackStack(tab.route, inclusive = false)) {
                                    controller.navigate(tab.route) {
                                        // Pops everything above the graph's start destination
                                        // while saving its state, so switching tabs never stacks
                                        // tab upon tab; launchSingleTop and restoreState bring a
                                        // tab back as it was left.
                                        popUpTo(controller.graph.startDestinationId) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            } else {
                                // An inactive tab, or the active tab tapped on its own route,
                                // takes the same switch. For the active tab on its root,
                                // launchSingleTop means no second copy is pushed.
                                controller.navigate(tab.route) {
                                    popUpTo(controller.graph.startDestinationId) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The fixed 40 by 26dp box keeps every icon in the same slot, so labels line
                    // up across tabs.
                    Box(
                        Modifier.size(width = 40.dp, height = 26.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            tab.icon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(20.dp),
                            tint = if (isActive) DoctorPalette.jade else DoctorPalette.inkFaint,
                        )
                    }
                    // Colour and weight follow the same isActive flag as the icon, so icon and
                    // label always change together.
                    Text(
                        tab.label,
                        color = if (isActive) DoctorPalette.jade else DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // The 4dp dot is transparent when inactive rather than removed, so all tab
                    // columns keep the same height.
                    Box(
                        Modifier
                            .size(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (isActive) DoctorPalette.goldAccent else Color.Transparent),
                    )
                }
            }
        }
    }
}

// Screen shown when the remote service cannot be reached.
@Composable
private fun RemoteUnavailableScreen(
    message: String,
    onRetry: () -> Unit,
    onRelogin: () -> Unit,
    onBrowse: (() -> Unit)? = null,
) {
    // Centred column with 24dp padding; each action below is a clickable Text, not a button
    // widget.
    Column(
        Modifier
            .fillMaxSize()
            .background(DoctorPalette.paper)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("无法连接诊疗服务", color = DoctorPalette.ink, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        // The message is the error text from DoctorState, shown as it is.
        Text(
            message,
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "患者、处方与就诊记录已隐藏；公版知识库仍可离线浏览。",
            color = DoctorPalette.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Spacer(Modifier.height(16.dp))
        // Retry is the primary filled action; clip comes before background and clickable, so both
        // the fill and the ripple follow the rounded shape.
        Text(
            "重试",
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(DoctorPalette.jade)
                .clickable { onRetry() }
                .padding(horizontal = 28.dp, vertical = 12.dp),
            color = androidx.compose.ui.graphics.Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
        // The browse action appears only when a browse callback is supplied; DoctorApp always
        // passes one.
        if (onBrowse != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                "浏览公版知识库",
                Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onBrowse() }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                color = DoctorPalette.jade,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Relogin is drawn in a muted style as the least prominent of the actions.
        Text(
            "退出登录并重新登录",
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { onRelogin() }
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = DoctorPalette.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun ExamEditorRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // A missing arguments bundle or "id" key becomes an empty string, so the screen always gets a
    // non-null encounter id.
    val encounterId = backStackEntry.arguments?.getString("id").orEmpty()
    // The trailing lambda is the screen's last parameter and pops one entry.
    ExamEditorScreen(model, encounterId) { navController.popBackStack() }
}

@Composable
private fun StructuredFourExamRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val encounterId = backStackEntry.arguments?.getString("id").orEmpty()
    StructuredFourExamScreen(model, encounterId) { navController.popBackStack() }
}

@Composable
private fun ClinicRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Assessment goes through visitFor, while an open visit goes straight to the live route with
    // the id ClinicScreen supplies.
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
    // Almost every visit action below captures this id, so those are keyed on both the controller
    // and the id.
    val id = entry.arguments?.getString("id").orEmpty()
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
    // Keyed only on the controller because the route comes from the subjectId given at call time, not
    // from the visit id.
    val onShared = remember(controller) {
        { subjectId: String -> controller.navigate(DoctorRoutes.shared(subjectId)) }
    }
    // The string argument is ignored; the editor always opens for this visit's id.
    val onExamEditor = remember(controller, id) {
        { _: String -> controller.navigate(DoctorRoutes.examEditor(id)) }
    }
    val onTrends = remember(controller, id) { { controller.navigate(DoctorRoutes.trends(id)) } }
    val onPoints = remember(controller, id) { { controller.navigate(DoctorRoutes.points(id)) } }
    val onEvidence = remember(controller, id) { { controller.navigate(DoctorRoutes.evidence(id)) } }
    // famousCases receives the query text given at call time, so the id is not a key here.
    val onFamousCases = remember(controller) {
        { query: String -> controller.navigate(DoctorRoutes.famousCases(query)) }
    }
    val onCare = remember(controller) { { controller.navigate("care") } }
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
    // Ending the visit goes through navigatePostSingleTop rather than a plain navigate, so
    // repeated taps do not stack post-visit pages.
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
    // The four-exam path is built inline from the id instead of through DoctorRoutes; it has to
    // match the exam-structured/{id} pattern declared in the NavHost.
    val onFourExam = remember(controller, id) { { controller.navigate("exam-structured/$id") } }
    LiveVisitScreen(
        vm = model,
        encounterId = id,
        onBack = onBack,
        onEnd = onPost,
        onOpenVoice = onVoice,
        onOpenTranscript = onTranscript,
        onOpenInsight = onInsight,
        onOpenEvidence = onEvidence,
        onOpenHints = onHints,
        onOpenAssist = onAssist,
        onOpenInterview = onInterview,
        onOpenGlassesHud = onGlassesHud,
        onOpenFourExam = onFourExam,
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
    // The HUD receives only the model, the id and a back action.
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
    // The post and patient links both build their routes from this entry's id.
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
    // Read from the "id" path argument, falling back to an empty string when the entry carries
    // none.
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    PulseScreen(model, encounterId, back)
}

@Composable
private fun AnimatedContentScope.stateDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // The key includes encounterId because the lambda captures it; keying on the controller alone
    // would keep navigating with the first id after the argument changes.
    val toPlan = remember(controller, encounterId) { { controller.navigate(DoctorRoutes.plan(encounterId)) } }
    val toCapture = remember(controller, encounterId) { { controller.navigate(DoctorRoutes.capture(encounterId)) } }
    // This is keyed only on the controller because the target id arrives as a parameter at call
    // time, so it can differ from this entry's encounterId.
    val toInstrument = remember(controller) {
        { instrumentSubjectId: String -> controller.navigate(DoctorRoutes.instrument(instrumentSubjectId)) }
    }
    // Arguments are positional, so their order must match StateScreen's parameters.
    StateScreen(model, encounterId, back, toPlan, toCapture, toInstrument)
}

@Composable
private fun AnimatedContentScope.safetyDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Safety gets only a back action besides the model and the id.
    SafetyScreen(model, encounterId, back)
}

@Composable
private fun AnimatedContentScope.hdebDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Keyed on the id because the lambda captures it; from hdeb the user moves on to the state
    // page of the same encounter.
    val toState = remember(controller, encounterId) { { controller.navigate(DoctorRoutes.state(encounterId)) } }
    HdebScreen(model, encounterId, back, toState)
}

@Composable
private fun AnimatedContentScope.graphDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Graph, memory and offline below share this shape: an id and a back action only.
    GraphScreen(model, encounterId, back)
}

@Composable
private fun AnimatedContentScope.memoryDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    MemoryScreen(model, encounterId, back)
}

@Composable
private fun AnimatedContentScope.loopDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // The loop page moves on to the post-visit page of the same encounter, pushing a new entry.
    val toPost = remember(controller, encounterId) { { controller.navigate(DoctorRoutes.post(encounterId)) } }
    LoopScreen(model, encounterId, back, toPost)
}

@Composable
private fun AnimatedContentScope.offlineDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    val encounterId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    OfflineScreen(model, encounterId, back)
}

@Composable
private fun AnimatedContentScope.postVisitDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  // Home removes the existing home entry and everything above it, then pushes a new home, so back
  // from home does not lead into the visit.
  val onHome =
    remember(controller) {
      {
        controller.navigate("home") {
          popUpTo("home") { inclusive = true }
          launchSingleTop = true
        }
        Unit
      }
    }
  val onSafety = remember(controller, id) { { controller.navigate(DoctorRoutes.safety(id)); Unit } }
  val onSediment = remember(controller, id) { { controller.navigate(DoctorRoutes.sediment(id)); Unit } }
  val onVersions = remember(controller, id) { { controller.navigate(DoctorRoutes.versions(id)); Unit } }
  val onComplete = remember(controller, id) { { controller.navigate(DoctorRoutes.complete(id)); Unit } }
  val onRecordCheck =
    remember(controller, id) { { controller.navigate(DoctorRoutes.recordCheck(id)); Unit } }
  val onRxAdjust =
    remember(controller, id) { { controller.navigate(DoctorRoutes.rxAdjust(id)); Unit } }
  // The masked segment comes from the screen at call time, so only the controller is a key.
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
        controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
        Unit
      }
    }
  // 跳到随访页。
  val onFollowup =
    remember(controller) {
      {
        controller.navigate("followup")
        Unit
      }
    }
  // Same home reset as on the post-visit page: clear up to and including home, then open it once.
  val onHome =
    remember(controller) {
      {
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

@Composable
private fun AnimatedContentScope.InsightRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    // Uses ?: "" where other helpers use orEmpty(); both give an empty id when the argument is
    // missing.
    val encounterId = entry.arguments?.getString("id") ?: ""
    // Remembering the callbacks keeps the same lambda instances across recompositions; onBack is
    // keyed on nav alone because it never reads encounterId.
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Keyed on encounterId as well, so the lambda is rebuilt when the entry's id changes instead of
    // navigating with a stale id.
    val onHints = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.hints(encounterId)) } }
    val onReason = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.reason(encounterId)) } }
    val onState = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.state(encounterId)) } }
    // Positional arguments: back, hints, reason and state must stay in InsightScreen's parameter
    // order.
    InsightScreen(model, encounterId, onBack, onHints, onReason, onState)
}

@Composable
private fun AnimatedContentScope.HintsRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Hints moves on to the post-visit page without launchSingleTop, unlike the RxConfirm and
    // record-check routes.
    val onPost = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.post(encounterId)) } }
    HintsScreen(model, encounterId, onBack, onPost)
}

@Composable
private fun AnimatedContentScope.AssistRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Assist leads to confirming the prescription for the same encounter.
    val onRxConfirm = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.rxconfirm(encounterId)) } }
    AssistScreen(model, encounterId, onBack, onRxConfirm)
}

@Composable
private fun AnimatedContentScope.RxConfirmRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Confirmed prescriptions go to the post-visit page as a single-top navigation.
    val onPost = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.post(encounterId)) { launchSingleTop = true } } }
    RxConfirmScreen(model, encounterId, onBack, onPost)
}

@Composable
private fun AnimatedContentScope.EvidenceRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Evidence can branch to capture done, face or tongue, all for the same encounter.
    val onCaptureDone = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.captureDone(encounterId)) } }
    val onFace = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.face(encounterId)) } }
    val onTongue = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.tongue(encounterId)) } }
    EvidenceScreen(model, encounterId, onBack, onCaptureDone, onFace, onTongue)
}

@Composable
private fun AnimatedContentScope.CaptureDoneRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    // Both post and pre are single-top, so jumping between them from here does not stack copies
    // already on top.
    val onPost = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.post(encounterId)) { launchSingleTop = true } } }
    val onPre = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.pre(encounterId)) { launchSingleTop = true } } }
    // Returns to home, clearing the existing home entry so only one remains.
    val onHome = remember<() -> Unit>(nav) {
        {
            nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
        }
    }
    CaptureDoneScreen(model, encounterId, onBack, onPost, onPre, onHome)
}

@Composable
private fun AnimatedContentScope.RecordCheckRoute(
    model: DoctorViewModel,
    nav: NavHostController,
    entry: NavBackStackEntry,
) {
    val encounterId = entry.arguments?.getString("id") ?: ""
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onPost = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.post(encounterId)) { launchSingleTop = true } } }
    // The record check offers a prescription adjustment for the same encounter alongside the
    // post-visit page.
    val onRxAdjust = remember<() -> Unit>(nav, encounterId) { { nav.navigate(DoctorRoutes.rxAdjust(encounterId)) } }
    RecordCheckScreen(model, encounterId, onBack, onPost, onRxAdjust)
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
            // After adjusting, the post-visit page opens single-top.
            controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
            Unit
        }
    }
    RxAdjustScreen(vm = model, encounterId = id, onBack = onBack, onOpenPost = onPost)
}

/**
 * onOpenSteady navigates to the cockpit for whatever patient id the screen passes, while
 * onOpenLoop uses this entry's id.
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
 * Face, tongue and interview form a chain for one id: face opens tongue, tongue opens interview,
 * and interview opens capture done, each with the id read from its own entry.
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
 * All four outgoing links reuse this entry's id, so each is keyed on the id as well as the
 * controller.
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
 * The monitor route has no id of its own; opening a run uses that run's encounterId for the
 * agent/{id} page.
 */
private fun composableAgentMonitor(
    model: DoctorViewModel,
    controller: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    val onBack = remember(controller) { { controller.popBackStack(); Unit } }
    val onAgent = remember(controller) {
        { run: AgentRun ->
            controller.navigate(DoctorRoutes.agent(run.encounterId))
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
    // Arguments are positional: back, capture, task plan and reason, in AgentScreen's parameter
    // order.
    val id = entry.arguments?.getString("id").orEmpty()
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
    // The task plan leads on to the post-visit page for the same id.
    val id = entry.arguments?.getString("id").orEmpty()
    TaskPlanScreen(
        model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.reasonEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // Reason and task plan link to each other, so alternating between them keeps pushing entries.
    val id = entry.arguments?.getString("id").orEmpty()
    ReasonScreen(
        model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.taskplan(id)) } },
    )
}

@Composable
private fun AnimatedContentScope.trackingEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // Tracking and twin below only need a back action.
    val id = entry.arguments?.getString("id").orEmpty()
    TrackingScreen(model, id, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.twinEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    val id = entry.arguments?.getString("id").orEmpty()
    TwinScreen(model, id, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.sedimentEntry(model: DoctorViewModel, controller: NavHostController, entry: NavBackStackEntry) {
    // Sediment links to both the post-visit page and the version list for the same id.
    val id = entry.arguments?.getString("id").orEmpty()
    SedimentScreen(model, id,
        remember(controller) { { controller.popBackStack() } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.post(id)) } },
        remember(controller, id) { { controller.navigate(DoctorRoutes.versions(id)) } })
}

@Composable
private fun cockpitRouteContent(model: DoctorViewModel, subjectId: String, controller: NavHostController) {
    // The cockpit screen supplies each target id at call time, so every callback here is keyed on
    // the controller alone; subjectId only goes to the screen.
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    val onPre = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.pre(id)) } }
    val onPatient = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.patient(id)) } }
    val onNetwork = remember(controller) { { controller.navigate("network") } }
    val onSelection = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.selection(id)) } }
    val onDevices = remember(controller) { { controller.navigate("devices") } }
    val onPackages = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.packages(id)) } }
    val onFamily = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.family(id)) } }
    // onStateIntake and onPlanGate open the state and plan routes for the id they are given.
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
//   @Composable private fun PackageScreenContent(model: DoctorViewModel, subjectId: String, controller: NavHostController)
@Composable
private fun AppInstrumentEntry(
    model: DoctorViewModel,
    controller: NavHostController,
    subjectId: String,
) {
    // The instrument screen supplies the subject or encounter id for each jump, so the lambdas
    // depend only on the controller.
    val navigateCapture = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.capture(id)) } }
    val navigateState = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.state(id)) } }
    val navigateHdeb = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.hdeb(id)) } }
    val navigatePlan = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.plan(id)) } }
    val navigateSteady = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.steady(id)) } }
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    val navigateRecords = remember(controller) { { controller.navigate("records") } }
    // onBack is built inline without remember, so a new lambda is created on each recomposition.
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
    // An absent subjectId gives an empty string, which FamilyScreen receives as is.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    val navigateNetwork = remember(controller) { { controller.navigate("network") } }
    // The gate's subtitle goes into the audit record when a pharmacist is refused, so each gated
    // route passes its own label.
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "家庭日常",
    ) {
        // The gate and the screen share the same back behaviour: pop one entry.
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
    // Selection opens without a subject id argument; the other two links take theirs at call time.
    val navigateSelection = remember(controller) { { controller.navigate(DoctorRoutes.selection()) } }
    val navigateFamily = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.family(id)) } }
    val navigateCockpit = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.cockpit(id)) } }
    OpsRoleGate(
        model = model,
        onBack = { controller.popBackStack() },
        subtitle = "三级专业干预网络",
    ) {
        // The patient link opens the cockpit for that id, not the patient detail page.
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
    // The subject comes from the subject_id query argument and is empty when the route was opened
    // without one.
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
      subjectId: String,
      controller: NavHostController,
  ) {
      // Picking a patient reopens packages for that id with launchSingleTop, so the package page
      // on top does not stack another copy of itself.
      PackageScreen(
          vm = model,
          subjectId = subjectId,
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
      // Leaving devices can go to the role-checked knowledge route or to me.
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
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // The remembered back action is used only by the gate's refusal page; cockpitRouteContent
    // builds its own.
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
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    val onBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // Same gate as the cockpit, with its own subtitle for the audit record.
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
      // Devices content is composed only after the gate lets the role through.
      OpsRoleGate(model, { controller.popBackStack() }, "AI 医疗设备") {
          AiDevicesContent(model = model, controller = controller)
      }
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
    // Every link except back is single-top, so jumping between to-do targets does not stack
    // duplicates already on top.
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
        // The message is a fixed escaped string literal; returning here keeps PatientsScreen out
        // of composition for refused roles.
        NoPermissionState(message = "\u836f\u5e08\u4e0d\u8fdb\u5165\u60a3\u8005\u57df\uff1b\u8bf7\u4ece\u5ba1\u65b9\u4e0e\u5904\u65b9\u5f00\u59cb\u3002")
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
    // The shared page takes its subject from the path and is empty when it is missing.
    val subjectId = entry.arguments?.getString("subjectId").orEmpty()
    PatientSharedScreen(
        vm = model,
        subjectId = subjectId,
        onBack = { controller.popBackStack() }
    )
}

@Composable
private fun PatientDetailRoute(model: DoctorViewModel, navController: NavHostController, animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Every clinical link passes the id that PatientDetailScreen gives it; none are remembered, so
    // they are rebuilt on each recomposition.
    val pid = backStackEntry.arguments?.getString("id").orEmpty()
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
    // The plan route's "id" argument is stored as subjectId and passed on to PlanScreen.
    val subjectId = entry.arguments?.getString("id").orEmpty()
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    PlanScreen(model, subjectId, back)
}

@Composable
private fun AnimatedContentScope.consultEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // The list's second callback opens the detail page for the consult id it is given.
    ConsultScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { id: String -> controller.navigate(DoctorRoutes.consultDetail(id)) } })
}

@Composable

private fun AnimatedContentScope.consultDetailRoute(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry,
) {
    // A missing consultId gives an empty string for the detail screen.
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
    // Records open their detail by id or open the insights page; both routes map to the clinic
    // tab.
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
    val recordId = entry.arguments?.getString("recordId") ?: ""
    // Post, patient and versions links take their ids at call time, so each is keyed on the
    // controller alone.
    RecordDetailScreen(
        vm = model,
        recordId = recordId,
        onBack = remember(controller) { { controller.popBackStack() } },
        onOpenPost = remember(controller) { { encounterId: String -> controller.navigate(DoctorRoutes.post(encounterId)) } },
        onOpenPatient = remember(controller) { { id: String -> controller.navigate(DoctorRoutes.patient(id)) } },
        onOpenVersions = remember(controller) { { encounterId: String -> controller.navigate(DoctorRoutes.versions(encounterId)) } },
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
    // The masked page reads the same "id" argument as the visit routes and is empty when it is
    // absent.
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
    // Order matters: the role check comes first, then the institution's platform switch, so a
    // clinician sees the role message even when the platform is off.
    if (session?.role != DoctorRole.PHARMACIST) {
        NoPermissionState(message = "审方与调配仅药师可用；医师请从处方与审方查看状态。")
    } else if (!state.value.compliance.thirdPartyDrugPlatform) {
        NoPermissionState(message = "机构未开通药品第三方平台，药事写操作已停用。")
    } else {
        // Reached only for a pharmacist whose compliance settings enable the third-party drug
        // platform; the third argument is a fixed false.
        PharmacyScreen(vm = model, onBack = remember(controller) { { controller.popBackStack() } }, false)
    }
}

// Navigation destination builders for care messages, follow-up,
// and knowledge browsing, which wire screen callbacks to controller navigation.

@Composable
private fun AnimatedContentScope.careMessageContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // Care messages offer only a back action from this route.
    CareMessageScreen(vm = model, onBack = { controller.popBackStack() })
}

@Composable
private fun AnimatedContentScope.followUpContent(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // Each callback forwards the string it receives straight into a DoctorRoutes builder or opens
    // the records list.
    FollowUpScreen(
        vm = model,
        onOpenRecord = { controller.navigate(DoctorRoutes.post(it)) },
        onOpenPatient = { controller.navigate(DoctorRoutes.loop(it)) },
        onOpenEncounter = { controller.navigate(DoctorRoutes.steady(it)) },
        onGoToRecords = { controller.navigate("records") },
    )
}

/** 刷新医生会话数据。 */
private fun DoctorAppRefresh(vm: DoctorViewModel) {
  vm.refresh()
}

/** 在 IO 调度器上刷新医生会话数据。 */
private suspend fun DoctorAppRefreshOnIo(vm: DoctorViewModel) {
  withContext(Dispatchers.IO) { vm.refresh() }
}
