package com.vellatra.doctor.core.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.vellatra.doctor.core.capability.CapabilityCatalog
import com.vellatra.doctor.core.design.LocalCapabilityStatus
import com.vellatra.doctor.core.design.LocalGlobalSearch
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.UpdateInfo
import com.vellatra.doctor.ui.feature.knowledge.KnowledgeScreen
import kotlinx.coroutines.launch

// Root composable: wires the session, navigation, font scaling and update checks together
// and picks the screen to show.
@Composable
fun DoctorApp(
    model: DoctorViewModel,
    initialDeepLink: String? = null,
    onDeepLinkConsumed: () -> Unit = {},
) {
    val state by model.state.collectAsState()
    val navController = rememberNavController()
    val session = state.session
    val tabs = tabsFor(session?.role)
    val root = rootFor(session?.role)
    val scope = rememberCoroutineScope()
    // While the remote service is unavailable, the user may browse the knowledge base instead.
    var knowledgeOpen by remember { mutableStateOf(false) }
    val currentEntry by navController.currentBackStackEntryAsState()
    val currentRoute = currentEntry?.destination?.route
    val capabilityStatus = session?.let { CapabilityCatalog.statusFor(currentRoute) }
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
    var autoUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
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
            autoUpdate = update
        }
    }
    if (session != null && state.error != null) {
        if (knowledgeOpen) {
            KnowledgeScreen(model, {}, {}, {}, onBack = { knowledgeOpen = false })
        } else {
            RemoteUnavailableScreen(
                state.error!!,
                { scope.launch { model.retry() } },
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
        if (session == null) {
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
        DoctorNavContent(
            autoUpdate = autoUpdate,
            context = context,
            session = session,
            currentTab = currentTab,
            currentRoute = currentRoute,
            tabs = tabs,
            navController = navController,
            root = root,
            model = model,
            state = state,
        )
    }
}
