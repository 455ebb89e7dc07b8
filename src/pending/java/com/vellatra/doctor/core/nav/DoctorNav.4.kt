package com.vellatra.doctor.core.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.vellatra.doctor.core.design.OfflineBanner
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.ui.feature.auth.LoginScreen
import com.vellatra.doctor.ui.feature.capability.CapabilityScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolDetailScreen
import com.vellatra.doctor.ui.feature.clinicaltools.ClinicalToolsScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCaseDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.FamousCasesScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemeDetailScreen
import com.vellatra.doctor.ui.feature.knowledge.SchemePane
import com.vellatra.doctor.ui.feature.prescriptions.PrescriptionsScreen
import com.vellatra.doctor.ui.feature.teaching.TeachingScreen

// Scaffold 主体：离线提示横幅与导航路由表。
@Composable
private fun DoctorAppContent(
    session: DoctorSession?,
    controller: NavHostController,
    startRoute: String,
    model: DoctorViewModel,
    state: State<DoctorUiState>,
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
            composable("home") { HomeScreen(model, controller) }
            composable("collaboration") { CollaborationScreen(model, controller) }
            composable("search") { SearchScreen(model, controller) }
            composable("capabilities") { CapabilityScreen(onBack = { controller.popBackStack() }) }
            composable("workbench") { WorkbenchScreen(model, controller) }
            composable("todo") { TodoScreen(model, controller) }
            // With no session, open-record mode is treated as off.
            composable("patients") { PatientsScreen(isOpenRecordMode = session?.isOpenRecordMode ?: false, model = model, controller = controller) }
            // The {subjectId} segment is required for this route to match, yet only the controller
            // is passed to the screen.
            composable("shared/{subjectId}") { SharedLiveScreen(controller) }
            composable("exam/{id}") { TongueExamScreen(controller, model) }
            composable(
                "exam-structured/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { StructuredExamScreen(it.arguments?.getString("id").orEmpty(), controller) }
            // A missing path argument becomes "" via orEmpty, so the screen always receives a
            // non-null string.
            composable("patient/{id}") { PatientDetailScreen(it.arguments?.getString("id").orEmpty(), model, controller) }
            composable("clinic") { ClinicScreen(model, controller) }
            composable("pre/{id}") { PreConsultationScreen(it.arguments?.getString("id").orEmpty(), model, controller) }
            composable("live/{id}") { LiveConsultationScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("glasseshud/{id}") { GlassesHudScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("voice/{id}") { VoiceAmbientScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("pulse/{id}") { PulseCaptureScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("state/{id}") { StateVectorScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("plan/{id}") { BaziPlanScreen(it.arguments?.getString("id").orEmpty(), model, controller) }
            composable("safety/{id}") { SaltSafetyScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("hdeb/{id}") { HdebPredictScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("graph/{id}") { PkgGraphScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("memory/{id}") { MemoryRecallScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("loop/{id}") { LoopAlertScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("offline/{id}") { OfflineAnchorScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("elder") { ElderAnzoSignalScreen(controller) }
            composable("journey") { ElderCognitiveJourneyScreen(controller) }
            composable("post/{id}") { PostConsultLoopScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("versions/{id}") { PackageVersionScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("complete/{id}") { PackageCompleteScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("trends/{id}") { TongueTrendScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("points/{id}") { PulsePointsScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("transcript/{id}") { VoiceTranscriptScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("insight/{id}") { StateInsightScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("hints/{id}") { AgentHintsScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("assist/{id}") { ConsultAssistScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("rxconfirm/{id}") { RxConfirmScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("evidence/{id}") { ConsultEvidenceScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("capturedone/{id}") { CaptureDoneScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("recordcheck/{id}") { RecordCheckupScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("rxadjust/{id}") { RxAdjustScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("steady/{id}") { SteadyGuardScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("register") { RegisterStdScreen(model, controller) }
            composable("face/{id}") { ExamFaceScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("tongue/{id}") { ExamTongueScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("interview/{id}") { ExamInterviewScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("consent/{id}") { ConsentGateScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("capture/{id}") { CaptureCollectorScreen(it.arguments?.getString("id").orEmpty(), controller) }
            // "agent" with no segment opens the entry screen. "agent/{id}" opens the assembly
            // screen for that id.
            composable("agent") { AgentEntryScreen(model, controller) }
            composable("agent/{id}") { AgentAssemblyScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("taskplan/{id}") { TaskPlanScreen(it.arguments?.getString("id").orEmpty(), model, controller) }
            composable("reason/{id}") { ReasonTraceScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("tracking/{id}") { TrackingBookScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("twin/{id}") { DigitalTwinScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("spaces") { SpacesScreen(model, controller) }
            composable("hub") { AiNavHubScreen(controller) }
            composable("sediment/{id}") { LedgerSedimentScreen(it.arguments?.getString("id").orEmpty(), controller) }
            composable("privacy") { PrivacyOutputScreen(controller) }
            composable("audit") { AuditLedgerScreen(controller) }
            composable("consult") { ConsultEntryScreen(controller) }
            composable("consult/{consultId}") { ConsultScreen(it.arguments?.getString("consultId").orEmpty(), controller) }
            // An index that is not a number, such as "knowledge/abc", opens tab 0 instead of
            // failing.
            composable("knowledge/{index}") { KnowledgeScreen(it.arguments?.getString("index")?.toIntOrNull() ?: 0, model, controller) }
            composable("settings") { SettingsScreen(model, controller) }
            composable("teaching") { TeachingScreen(onBack = { controller.popBackStack() }, model = model) }
            composable("mentor") { MentorChatScreen() }
            composable("records") { RecordsArchiveScreen(onBack = { controller.popBackStack() }, controller = controller) }
            composable("records/detail/{recordId}") { backEntry ->
                val id = backEntry.arguments?.getString("recordId").orEmpty()
                RecordDetailScreen(recordId = id, onBack = { controller.popBackStack() }, controller = controller)
            }
            // This literal route has a single segment after "records/", so it does not clash with
            // "records/detail/{recordId}" or "records/masked/{id}".
            composable("records/insights") { ArchiveInsightsScreen(onBack = { controller.popBackStack() }) }
            composable("records/masked/{id}") { MaskedRecordScreen(it.arguments?.getString("id").orEmpty(), model, controller) }
            composable("prescriptions") { PrescriptionsScreen(model) }
            composable("pharmacy") {
                // Without a session, client is null and a fixed demo identity is passed. The
                // offline flag and patient list come from the current UI state, so they update
                // when the state changes.
                PharmacyScreen(
                    client = session?.client,
                    identity = session?.identity ?: Identity("医生示例", "doctor", "演示中医院"),
                    isOffline = state.value.settings.offlineMode,
                    patients = state.value.patients,
                )
            }
            composable("care") { CareScreen(model) }
            composable("followup") { FollowupScreen(model, controller) }
            // tab/sub/q/fav 作为 URI query 参数，均带默认值
            composable(
                "knowledge-browse?tab={tab}&sub={sub}&q={q}&fav={fav}",
                arguments = listOf(
                    navArgument("tab") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("sub") { type = NavType.IntType; defaultValue = 0 },
                    navArgument("q") { type = NavType.StringType; defaultValue = "" },
                    navArgument("fav") { type = NavType.IntType; defaultValue = 0 },
                ),
            ) { entry ->
                val tabIdx = entry.arguments?.getInt("tab") ?: 0
                // The tab index goes in twice: once as the initial tab and once inside the
                // prefill. fav counts as "favourites only" only when it equals 1, and any other
                // number means false.
                KnowledgeScreen(
                    initialTab = tabIdx,
                    model = model,
                    controller = controller,
                    prefill = KnowledgePrefill(
                        tabIndex = tabIdx,
                        subTab = entry.arguments?.getInt("sub") ?: 0,
                        query = entry.arguments?.getString("q").orEmpty(),
                        favOnly = (entry.arguments?.getInt("fav") ?: 0) == 1,
                    ),
                )
            }
            // "knowledge", "knowledge/{index}" and "knowledge-browse?..." are separate patterns.
            // Each one matches only its own form.
            composable("knowledge") { KnowledgeShelfScreen(session, model, controller) }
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
                    diagnosisDispatchHandoff(subjectId, controller)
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
                    openRelated = { id ->
                        controller.navigate(DoctorRoutes.famousCaseDetail(id)) { launchSingleTop = true }
                    },
                )
            }
            composable("me") { DoctorMeScreen(model, controller) }
            // The screen receives only the controller, but the URL must still carry a subjectId
            // segment to match.
            composable("cockpit/{subjectId}") { CockpitScreen(controller) }
            composable("instrument/{subjectId}") { InstrumentCommandScreen(controller) }
            composable(
                "family/{subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType }),
            ) { FamilyBindScreen(it.arguments?.getString("subjectId").orEmpty(), controller) }
            composable("network") { NetworkCheckScreen(controller) }
            // The query key in the URL is subject_id, while the argument it fills is named
            // subjectId, so callers must write "selection?subject_id=..." and the screen reads
            // "subjectId". With no query the value is "".
            composable(
                "selection?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { SelectionScreen(controller, it.arguments?.getString("subjectId").orEmpty()) }
            // This uses the same subject_id-to-subjectId mapping as the selection route. Omitting
            // the query gives "" rather than failing to match.
            composable(
                "packages?subject_id={subjectId}",
                arguments = listOf(navArgument("subjectId") { type = NavType.StringType; defaultValue = "" }),
            ) { PackagesScreen(controller, it.arguments?.getString("subjectId").orEmpty()) }
            composable("devices") { DevicesScreen(controller) }
        }
        }
    }
}
