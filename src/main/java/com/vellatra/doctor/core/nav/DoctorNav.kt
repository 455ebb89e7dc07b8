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
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.data.DoctorState
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.UpdateInfo
import com.vellatra.doctor.ui.feature.audit.AuditScreen
import com.vellatra.doctor.ui.feature.auth.LoginScreen
import com.vellatra.doctor.ui.feature.capability.CapabilityScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolDetailScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolsScreen
import com.vellatra.doctor.ui.feature.collaboration.CollaborationScreen
import com.vellatra.doctor.ui.feature.consent.ConsentScreen
import com.vellatra.doctor.ui.feature.elder.ElderScreen
import com.vellatra.doctor.ui.feature.home.HomeScreen
import com.vellatra.doctor.ui.feature.hub.HubScreen
import com.vellatra.doctor.ui.feature.journey.JourneyScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCaseDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCasesScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemeDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemePane
import com.vellatra.doctor.ui.feature.me.MeScreen
import com.vellatra.doctor.ui.feature.mentor.MentorScreen
import com.vellatra.doctor.ui.feature.privacy.PrivacyScreen
import com.vellatra.doctor.ui.feature.register.RegisterScreen
import com.vellatra.doctor.ui.feature.search.GlobalSearchScreen
import com.vellatra.doctor.ui.feature.settings.SettingsScreen
import com.vellatra.doctor.ui.feature.spaces.SpacesScreen
import com.vellatra.doctor.ui.feature.teaching.TeachingScreen
import com.vellatra.doctor.ui.feature.update.AppUpdateDialog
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
    // Every role other than PHARMACIST gets the clinical tabs.
    DoctorRole.PHARMACIST -> PHARMACY_TABS
    else -> CLINICAL_TABS
}

/** 角色的导航根路由：药师落审方，其余落首页。 */
private fun rootFor(role: DoctorRole?): String = when (role) {
    // This must be a route in PHARMACY_TABS so the start page highlights a tab.
    DoctorRole.PHARMACIST -> "pharmacy"
    else -> "home"
}

/** 按当前路由归属 Tab；命中不到返回 null（隐藏底栏）。 */
private fun selectedTabFor(route: String?, tabs: List<Tab>): String? = when {
    // No current route yet means no selected tab, so the bar stays hidden.
    route == null -> null
    // Exact tab match runs first so a role's own tab wins. For the pharmacist, "pharmacy" and
    // "prescriptions" stay selected instead of mapping to "collaboration" and "clinic" through
    // SECTION_TABS.
    tabs.any { it.route == route } -> route
    // Any "records/…" route takes the "records" entry, which is "clinic". The takeIf drops it when
    // this role has no clinic tab, as with the pharmacist, so the bar hides.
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
    // Prefix match catches every "family/" route, not just the one literal SECTION_TABS key. It
    // returns null when this role's tabs have no "patients".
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
    val uiState = model.state.collectAsState()
    val state by uiState
    val navController = rememberNavController()
    val session = state.session
    val tabs = tabsFor(session?.role)
    val root = rootFor(session?.role)
    val scope = rememberCoroutineScope()
    // While the remote service is unavailable, the user may browse the knowledge base instead.
    var knowledgeOpen by remember { mutableStateOf(false) }
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    val capabilityStatus = session?.let { currentRoute?.let(CapabilityCatalog::statusFor) }
    val currentTab = selectedTabFor(currentRoute, tabs)
    val baseDensity = LocalDensity.current
    // Signed-out users get no search action (null).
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
    // The user setting is clamped before multiplying the system scale. For example, system 1.2 ×
    // setting 2.0 (clamped to 1.4) gives 1.68.
    val scaledDensity =
        Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * state.settings.fontScale.coerceIn(0.9f, 1.4f),
        )
    val context = LocalContext.current
    val autoUpdate = remember { mutableStateOf<UpdateInfo?>(null) }
    LaunchedEffect(session) {
        if (session == null) return@LaunchedEffect
        // A failed check counts as "no update" and is never shown as an error.
        val update =
            try {
                AppUpdate.check()
            } catch (e: Exception) {
                null
            } ?: return@LaunchedEffect
        // A version the user chose to skip is not offered again.
        if (AppUpdate.skippedVersion(context) != update.versionCode) {
            doctorAppSetUpdate(autoUpdate, update)
        }
    }
    if (session != null && state.error != null) {
        if (knowledgeOpen) {
            KnowledgeScreen(model, {}, {}, {}, onBack = { knowledgeOpen = false })
        } else {
            RemoteUnavailableScreen(
                state.error!!,
                { scope.launch { model.refreshNow() } },
                { model.logout() },
                { knowledgeOpen = true },
            )
        }
        // Returning here keeps the navigation effects and nav host out of composition while the
        // error screen shows. Navigation resumes only once the error clears.
        return
    }
    // This reruns on every login or logout. Signing out clears the back stack down to login.
    // Signing in leaves the login route for the role's root, so a user can't go back to login. Any
    // other current route is left as is.
    LaunchedEffect(session) {
        // Before the NavHost has set its graph (currentRoute still null) there is nothing to clear:
        // the graph starts at "login" without a session.
        if (session == null && currentRoute != null) {
            navController.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        } else if (currentRoute == "login") {
            navController.navigate(root) {
                popUpTo(0) { inclusive = true }
            }
        }
    }
    // Deep links wait for a session, so they never open over the login screen. The caller is told
    // once a link is used, so it isn't replayed.
    LaunchedEffect(session, initialDeepLink) {
        if (session != null && !initialDeepLink.isNullOrBlank()) {
            navController.navigate(initialDeepLink) { launchSingleTop = true }
            onDeepLinkConsumed()
        }
    }
    CompositionLocalProvider(
        LocalDensity provides scaledDensity,
        LocalGlobalSearch provides openGlobalSearch,
        LocalCapabilityStatus provides capabilityStatus,
    ) {
        doctorAppBody(
            updateState = autoUpdate,
            context = context,
            session = session,
            role = currentTab,
            currentRoute = currentRoute,
            list = tabs,
            controller = navController,
            contentRoute = root,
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
    // The refresh runs in a coroutine in the given scope, so this call returns before the refresh
    // finishes.
    scope.launch { model.refresh() }
}

@Composable
private fun doctorAppBody(
    updateState: MutableState<UpdateInfo?>,
    context: Context,
    session: DoctorSession?,
    role: String?,
    currentRoute: String?,
    list: List<Tab>,
    controller: androidx.navigation.NavHostController,
    contentRoute: String,
    model: DoctorViewModel,
    uiState: State<DoctorState>,
) {
    // Reading the state value during composition makes this body recompose whenever the pending
    // update changes.
    val info = doctorAppUpdateInfo(updateState)
    if (info != null) {
        // Dismiss and ignore both clear the pending update so the dialog closes; only ignore
        // records the version.
        AppUpdateDialog(
            info = info,
            onDismiss = { doctorAppSetUpdate(updateState, null) },
            onSkip = {
                // Remember the skipped version so the dialog is not shown again for it
                AppUpdate.skip(context, info.versionCode)
                doctorAppSetUpdate(updateState, null)
            },
        )
    }
    val paper = DoctorPalette.paper
    Scaffold(
        containerColor = paper,
        bottomBar = {
            if (session != null && role != null) {
                // The bottom bar needs both a session and a role, so while either is null the
                // scaffold shows no bar.
                DoctorBottomBar(
                    currentRoute,
                    role,
                    list,
                    controller,
                )
            }
        },
        content = { padding ->
            DoctorAppContent(
                session,
                controller,
                contentRoute,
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
    // Reading state.value here subscribes this whole body, so any change to the UI state
    // recomposes the banner and the route table.
    val bannerState = state.value
    // Content is top-aligned and centred horizontally inside the scaffold padding, so a
    // width-capped column sits in the middle on wide screens.
    Box(
        modifier = Modifier.fillMaxSize().padding(scaffoldPadding),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 宽屏时内容最大宽度限制为 720dp，并占满高度
        Column(Modifier.fillMaxHeight().widthIn(max = 720.dp)) {
        // The banner needs both a signed-in session and offline mode, so the login page never
        // shows it.
        if (session != null && bannerState.settings.offlineMode) {
            // Only records in DRAFT status are counted. For example, 3 drafts gives "3 份草稿待联网同步",
            // while 0 drafts falls back to the generic sync message.
            val drafts = bannerState.records.count { it.status == RecordStatus.DRAFT }
            OfflineBanner(
                text = if (drafts > 0) "离线模式：显示本机数据，$drafts 份草稿待联网同步。" else "离线模式：显示本机数据，修改将在联网后同步。"
            )
        }
        // With no session, the graph starts at "login" and startRoute is ignored. Once signed in,
        // it starts at the caller's startRoute.
        val startTarget = if (session == null) "login" else startRoute
        // weight(1f) gives the NavHost only the height left below the banner, so the banner is
        // never drawn over page content.
        NavHost(controller, startDestination = startTarget, modifier = Modifier.weight(1f)) {
            composable("login") { LoginScreen(model) }
            composable("home") { DoctorAppHomeRoute(controller, model) }
            composable("collaboration") { DoctorAppCollaborationRoute(controller, model) }
            composable("search") { DoctorAppGlobalSearchRoute(controller, model) }
            composable("capabilities") { CapabilityScreen(onBack = { controller.popBackStack() }) }
            composable("elder") { elderDestination(model, controller, it) }
            composable("journey") { journeyDestination(model, controller, it) }
            composable("register", content = composableRegister(model, controller))
            composable("consent/{id}", content = composableConsent(model, controller))
            composable("spaces") { spacesEntry(model, controller, it) }
            composable("hub") { hubEntry(model, controller, it) }
            composable("privacy") { privacyEntry(model, controller, it) }
            composable("audit") { auditEntry(model, controller, it) }
            // An index that is not a number, such as "knowledge/abc", opens tab 0 instead of
            // failing.
            composable("knowledge/{index}") { knowledgeDetailRoute(model, controller, it) }
            composable("settings") { settingsRoute(model, controller, it) }
            composable("teaching") { TeachingScreen(onBack = { controller.popBackStack() }, model = model) }
            composable("mentor") { mentorRoute(model, controller, it) }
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
            // "knowledge", "knowledge/{index}" and "knowledge-browse?..." are separate patterns.
            // Each one matches only its own form.
            composable("knowledge") { guardedKnowledgeContent(session, model, controller, it) }
            composable("clinical-tools") {
                ClinicalToolsScreen(
                    onOpenTool = { id -> controller.navigate(DoctorRoutes.clinicalTool(id)) },
                    onBack = { controller.popBackStack() },
                )
            }
            composable("clinical-tools/{toolId}") { entry ->
                ClinicalToolDetailScreen(
                    toolId = entry.arguments?.getString("toolId") ?: "",
                    onBack = { controller.popBackStack() },
                )
            }
            composable("schemes") {
                SchemePane(
                    onOpen = { diseaseId -> controller.navigate("schemes/$diseaseId") },
                )
            }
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
                // Keyed on subjectId, the handoff runs once when this entry is composed and runs
                // again only if subjectId changes. Leaving the entry cancels a handoff still in
                // progress.
                LaunchedEffect(subjectId) {
                    doctorAppNavLaunch(subjectId, controller)
                }
                // An empty full-size box keeps the entry blank while the handoff runs.
                Box(modifier = Modifier.fillMaxSize())
            }
            // insights works the same way as fav above: only 1 starts in the insights view.
            // Missing q and tab become "" and 0.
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
            composable("famous-cases/detail/{caseId}") { entry ->
                FamousCaseDetailScreen(
                    caseId = entry.arguments?.getString("caseId") ?: "",
                    onBack = { controller.popBackStack() },
                    onOpenCase = { id ->
                        controller.navigate(DoctorRoutes.famousCaseDetail(id)) { launchSingleTop = true }
                    },
                )
            }
            composable("me") { meRoute(model, controller, it) }
        }
        }
    }
}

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
    // Order results open the whole prescriptions list, so the tapped order's value is not passed
    // on. Famous-case searches always start at page 1. onBack pops a single entry rather than
    // returning to a fixed route.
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

/**
 * launchSingleTop keeps a second post screen off the stack when post is already on top, so
 * repeated taps from the live visit open it only once.
 */
private fun navigatePostSingleTop(controller: NavHostController, id: String) {
    controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
}

@Composable
private fun AnimatedContentScope.elderDestination(
    model: DoctorViewModel,
    controller: NavHostController,
    entry: NavBackStackEntry
) {
    // The entry is never read here; this screen takes no id argument.
    val back: () -> Unit = remember(controller) { { controller.popBackStack() } }
    // consultId is passed per call, so the controller is the only key needed to keep this lambda
    // stable across recompositions.
    val toVoice = remember(controller) { { consultId: String -> controller.navigate(DoctorRoutes.voice(consultId)) } }
    // These three use literal route strings, unlike the DoctorRoutes builders elsewhere, so they
    // must match the registered destinations exactly.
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
  // The trailing Unit makes the lambda return Unit, discarding popBackStack's Boolean, so it fits
  // onBack's type; keyed only on controller because it captures no id.
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  JourneyScreen(vm = model, onBack = onBack)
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
        vm = model,
        onBack = onBack,
        onNext = onCapture,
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
        vm = model,
        encounterId = id,
        onBack = onBack,
        onOpenCapture = onCapture,
    )
}

@Composable
private fun AnimatedContentScope.spacesEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    SpacesScreen(model, remember(controller) { { controller.popBackStack() } })
}

@Composable
private fun AnimatedContentScope.hubEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // This route is a literal string with no id segment, unlike the DoctorRoutes builders used by
    // the other entries.
    HubScreen(model, remember(controller) { { controller.popBackStack() } },
        remember(controller) { { controller.navigate("agent") } })
}

@Composable
private fun AnimatedContentScope.privacyEntry(model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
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
    // A missing or non-numeric index falls back to 0, so "abc" or an absent argument opens the
    // entry at index 0 instead of failing.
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
    // Bundle.getInt returns 0 for a missing key, so the elvis default only matters when the entry
    // has no arguments at all. Either way the first tab and sub-tab are selected.
    val tab = (entry.arguments?.getInt("tab")) ?: 0
    val sub = (entry.arguments?.getInt("sub")) ?: 0
    // A missing or null query becomes an empty string, so KnowledgeScreen always receives a
    // non-null initial query.
    val query = entry.arguments?.getString("q") ?: ""
    KnowledgeScreen(
        vm = model,
        onOpenTeaching = { controller.navigate("teaching") },
        onOpenMentor = { controller.navigate("mentor") },
        onOpenSpaces = { controller.navigate("spaces") },
        onOpenCases = { controller.navigate(DoctorRoutes.famousCases()) },
        onOpenClassics = { controller.navigate(DoctorRoutes.famousCases(tab = 1)) },
        onOpenInsight = { controller.navigate(DoctorRoutes.famousCases(insights = true)) },
        onOpenRwd = { controller.navigate("records") },
        onOpenClinicalTools = { controller.navigate("clinical-tools") },
        onBack = { controller.popBackStack() },
        initialTab = tab,
        materiaIndex = sub,
        teachingQuery = query,
    )
}

/**
 * This variant ignores route arguments, so KnowledgeScreen opens with its own initial tab, sub-tab
 * and query.
 */
@Composable
private fun AnimatedContentScope.guardedKnowledgeContent(session: DoctorSession?, model: DoctorViewModel, controller: NavHostController, it: NavBackStackEntry) {
    // A null session passes a null role to the visibility check. When "knowledge" is not visible,
    // the message replaces the screen and none of its navigation callbacks are wired.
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
    // Each callback is remembered against the controller so the same lambda instance survives
    // recomposition. A new instance is built only when the controller changes.
    val onPrivacy = remember(controller) { { controller.navigate("privacy") } }
    val onAudit = remember(controller) { { controller.navigate("audit") } }
    val onConsult = remember(controller) { { controller.navigate("consult") } }
    val onSettings = remember(controller) { { controller.navigate("settings") } }
    val onMentor = remember(controller) { { controller.navigate("mentor") } }
    val onPharmacy = remember(controller) { { controller.navigate("pharmacy") } }
    // launchSingleTop stops a second workbench entry stacking on top of an existing one, and
    // restoreState brings back its saved state.
    val onWorkbench = remember(controller) { { controller.navigate("workbench") { launchSingleTop = true; restoreState = true } } }
    val onCapabilities = remember(controller) { { controller.navigate("capabilities") } }
    // Logging out clears the whole back stack before showing the login screen.
    val onLogin = remember(controller) { { controller.navigate("login") { popUpTo(0) { inclusive = true } } } }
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
      // Collected as state so a change of session role recomposes and swaps between the blocked
      // view and the content.
      val state by model.state.collectAsState()
      val session = state.session
      // Only the pharmacist role is blocked; a null session (no one signed in) falls through to
      // the content.
      if (session?.role == DoctorRole.PHARMACIST) {
          // Keyed on Unit, so the audit entry is written once each time the blocked view enters
          // composition, not on every recomposition caused by new state.
          LaunchedEffect(Unit) {
              model.recordAudit(
                  "阻断越权访问",
                  subtitle,
                  "药师尝试进入稳态作战",
                  true,
              )
          }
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
          content()
      }
  }

// Bottom navigation bar: a row of tabs in a warm paper band, where the selected tab
// is highlighted and tapping a tab navigates to its route.
@Composable
private fun DoctorBottomBar(
    currentRoute: String?,
    selectedRoute: String,
    list: List<Tab>,
    controller: NavHostController,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(DoctorPalette.paperWarm)
            .navigationBarsPadding(),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            list.forEach { tab ->
                val isActive = tab.route == selectedRoute
                Column(
                    Modifier
                        .weight(1f)
                        .clickable {
                            // The tab is selected but a deeper screen is showing, so a tap returns
                            // to the tab's own screen instead of switching tabs.
                            if (isActive && currentRoute != tab.route) {
                                // This pops everything above the tab's destination and keeps that
                                // destination. It returns false when the route is not on the back
                                // stack, and then we navigate to it instead.
                                if (!controller.popBackStack(tab.route, inclusive = false)) {
                                    controller.navigate(tab.route) {
                                        // Popping to the start destination keeps the stack from
                                        // growing on each tab switch. saveState keeps the left
                                        // tab's screens so restoreState can bring them back, and
                                        // launchSingleTop avoids stacking a second copy of the
                                        // same tab.
                                        popUpTo(controller.graph.startDestinationId) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            } else {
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
                    Text(
                        tab.label,
                        color = if (isActive) DoctorPalette.jade else DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // Inactive tabs keep a transparent dot of the same size, so every tab has the
                    // same height and the labels line up.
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
        // The caller's message is shown as given, under the fixed heading.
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
        // Clip comes before background so the jade fill gets the rounded corners. Clickable sits
        // outside padding, so the whole padded area takes taps.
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
        // The browse action shows only when the caller passes a callback; with the default null,
        // the button and its spacer are left out.
        if (onBrowse != null) {
            Spacer(Modifier.height(12.dp))
            // Even without a background, the clip keeps the press ripple inside the rounded shape.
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
        // Re-login uses softer colour and a smaller style than retry, so retry stays the main
        // action.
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

/** 刷新医生会话数据。 */
private fun DoctorAppRefresh(vm: DoctorViewModel) {
  // Runs on the caller's thread; the IO variant moves refresh off it.
  vm.refresh()
}

/** 在 IO 调度器上刷新医生会话数据。 */
private suspend fun DoctorAppRefreshOnIo(vm: DoctorViewModel) {
  // The caller suspends until refresh returns, then resumes on its own dispatcher.
  withContext(Dispatchers.IO) { vm.refresh() }
}
