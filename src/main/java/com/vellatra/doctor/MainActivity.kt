/*
 * Runs the whole doctor client in one Compose activity. It blocks screenshots, colours the system
 * bars and wraps the navigation host in three overlays: a deep-link confirmation, an update prompt
 * and a session lock screen. Lifecycle observers drive the lock. On stop, SessionGuard records
 * that the app went to the background; on start, the app either clears that mark or locks and
 * wipes the sensitive clipboard. A second observer checks for updates on each start, and a loop
 * refreshes the view model while a session exists.
 */
package com.vellatra.doctor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTheme
import com.vellatra.doctor.core.design.SecureAlertDialog
import com.vellatra.doctor.core.nav.DoctorApp
import com.vellatra.doctor.core.security.SensitiveClipboard
import com.vellatra.doctor.core.security.SessionGuard
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.UpdateInfo
import com.vellatra.doctor.ui.feature.update.AppUpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Held outside composition so onNewIntent can write it, and read inside composition to show
     * the confirmation dialog. Null means no link is waiting.
     */
    private val pendingDeepLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps
        // thumbnail.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        applySystemBars()
        // Handles a link from a cold start. Links that arrive while the activity is alive come
        // through onNewIntent instead.
        pendingDeepLink.value = deepLinkRoute(intent)
        setContent {
            DoctorTheme {
                Box(modifier = Modifier.fillMaxSize().background(DoctorPalette.paper)) {
                    val vm: DoctorViewModel = viewModel(factory = DoctorViewModel.factory(applicationContext))
                    val state by vm.state.collectAsState()
                    // Set only by the checks below and cleared only by a successful unlock or a
                    // missing session; while true, the lock dialog covers the app.
                    var locked by remember { mutableStateOf(false) }
                    // Filled only when the user confirms the deep-link dialog, then handed to
                    // DoctorApp. It goes back to null once DoctorApp reports the link consumed.
                    var startRoute by remember { mutableStateOf<String?>(null) }
                    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
                    // Starts at 0, so the first update check with any other versionCode shows a
                    // prompt.
                    var promptedCode by remember { mutableStateOf(0) }
                    val scope = rememberCoroutineScope()

                    // The observer below is created once per lifecycleOwner and would otherwise
                    // keep the first state it saw; this wrapper lets it read the current session
                    // and settings.
                    val stateNow = rememberUpdatedState(state)
                    val lifecycleOwner = LocalLifecycleOwner.current
                    DisposableEffect(lifecycleOwner) {
                        val observer = LifecycleEventObserver { _, event ->
                            when (event) {
                                Lifecycle.Event.ON_STOP -> SessionGuard.markBackground(applicationContext)
                                // With no session the app unlocks and drops the background mark.
                                // If locking is enabled and SessionGuard says to lock, the app
                                // locks and empties the clipboard. Otherwise the mark is cleared
                                // so the next background period starts fresh.
                                Lifecycle.Event.ON_START -> {
                                    if (stateNow.value.session == null) {
                                        locked = false
                                        SessionGuard.clear(applicationContext)
                                    } else if (stateNow.value.settings.lockScreen &&
                                        SessionGuard.shouldLock(applicationContext)
                                    ) {
                                        locked = true
                                        SensitiveClipboard.clear(applicationContext)
                                    } else {
                                        SessionGuard.clear(applicationContext)
                                    }
                                }
                                else -> Unit
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                    }
                    // Reruns when the signed-in phone or the lock setting changes, using the same
                    // test as ON_START. Unlike ON_START, it leaves the guard's mark in place when
                    // it does not lock.
                    LaunchedEffect(state.session?.phone, state.settings.lockScreen) {
                        if (state.session == null) {
                            locked = false
                            SessionGuard.clear(applicationContext)
                        } else if (state.settings.lockScreen &&
                            SessionGuard.shouldLock(applicationContext)
                        ) {
                            locked = true
                            SensitiveClipboard.clear(applicationContext)
                        }
                    }

                    // 每次回到前台核对一次有无新版本；promptedCode 防同一次会话反复弹。
                    DisposableEffect(lifecycleOwner) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_START) {
                                // Runs in the composition's scope, so a check still in flight is
                                // cancelled if this content leaves composition.
                                scope.launch {
                                    val info = AppUpdate.check() ?: return@launch
                                    // A version the user chose to skip is never offered again;
                                    // only a different versionCode can prompt.
                                    if (info.versionCode == AppUpdate.skippedVersion(applicationContext)) {
                                        return@launch
                                    }
                                    // If check returns 42 on two starts in a row, the first start
                                    // sets promptedCode to 42 and shows the dialog. The second is
                                    // ignored, even if the user dismissed the first dialog.
                                    if (info.versionCode != promptedCode) {
                                        promptedCode = info.versionCode
                                        updateInfo = info
                                    }
                                }
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                    }

                    // Restarts when the signed-in phone changes, which cancels the previous loop;
                    // with no session it ends at once.
                    LaunchedEffect(state.session?.phone, false) {
                        if (state.session == null) return@LaunchedEffect
                        while (true) {
                            // The first refresh runs immediately, and each later one follows 15
                            // seconds after the previous refresh finishes.
                            withContext(Dispatchers.IO) { vm.refresh() }
                            delay(15_000)
                        }
                    }

                    // Builds without a backend address show a placeholder screen instead of the app.
                    if (BuildConfig.API_BASE_URL.isBlank()) {
                        ProductionNotConfigured()
                    } else {
                        DoctorApp(
                            model = vm,
                            initialDeepLink = startRoute,
                            onDeepLinkConsumed = {
                                startRoute = null
                                pendingDeepLink.value = null
                            },
                        )
                    }

                    // The dialog appears only when signed in and unlocked. Otherwise the link
                    // stays pending and shows up after login or unlock. Cancel and outside
                    // dismissal both discard it.
                    pendingDeepLink.value?.let { link ->
                        if (state.session != null && !locked) {
                            SecureAlertDialog(
                                title = { Text("打开小程序内的会话？", fontWeight = FontWeight.Bold) },
                                text = { Text("确认后将打开对应的业务页面，并进行身份与数据权限校验") },
                                onDismissRequest = { pendingDeepLink.value = null },
                                confirmButton = {
                                    TextButton(onClick = {
                                        startRoute = link
                                        pendingDeepLink.value = null
                                    }) { Text("进入") }
                                },
                                dismissButton = {
                                    TextButton(onClick = { pendingDeepLink.value = null }) { Text("取消") }
                                },
                            )
                        }
                    }

                    // While locked, the update dialog is hidden but updateInfo is kept, so the
                    // prompt returns after unlock.
                    if (!locked) updateInfo?.let { update ->
                        AppUpdateDialog(
                            info = update,
                            onDismiss = { updateInfo = null },
                            onSkip = {
                                AppUpdate.skip(applicationContext, update.versionCode)
                                updateInfo = null
                            },
                        )
                    }

                    // Back presses and outside taps are ignored, so only SessionLockScreen's
                    // onUnlocked can clear the lock. Signing out also removes the dialog, because
                    // this condition needs a session.
                    if (locked && state.session != null) {
                        Dialog(
                            onDismissRequest = {},
                            properties = DialogProperties(
                                dismissOnBackPress = false,
                                dismissOnClickOutside = false,
                                usePlatformDefaultWidth = false,
                            ),
                        ) {
                            SessionLockScreen(
                                model = vm,
                                onUnlocked = {
                                    locked = false
                                    SessionGuard.clear(applicationContext)
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the newest one.
        setIntent(intent)
        // A new link overwrites any pending link the user has not yet confirmed; a link that
        // doesn't parse clears it.
        pendingDeepLink.value = deepLinkRoute(intent)
    }

    private fun deepLinkRoute(intent: Intent?): String? {
        val uri: Uri = intent?.data ?: return null
        if (uri.scheme != "vellatra" || uri.host != "doctor") return null
        val parts = uri.pathSegments
        val id = parts.getOrNull(1)?.let(Uri::encode) ?: return null
        return when (parts.getOrNull(0)) {
            "patient" -> "patient/$id"
            "instrument" -> "instrument/$id"
            "glasseshud" -> "glasseshud/$id"
            "cockpit" -> "cockpit/$id"
            else -> null
        }
    }

    private fun applySystemBars() {
        val paper = android.graphics.Color.rgb(0xF3, 0xEE, 0xE4)
        window.statusBarColor = paper
        window.navigationBarColor = paper
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Light-appearance bars draw dark icons, which stay readable on the light fill set above.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }
}
