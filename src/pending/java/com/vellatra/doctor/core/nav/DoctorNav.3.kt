package com.vellatra.doctor.core.nav

import android.content.Context
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.AppUpdate
import com.vellatra.doctor.data.DoctorSession
import com.vellatra.doctor.data.UpdateInfo
import com.vellatra.doctor.ui.feature.update.AppUpdateDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun doctorAppFlag(state: MutableState<Boolean>): Boolean = state.value

private fun doctorAppSetFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun doctorAppUpdateInfo(state: MutableState<UpdateInfo?>): UpdateInfo? = state.value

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
    currentRoute: String,
    list: List<Tab>,
    controller: androidx.navigation.NavHostController,
    contentRoute: String?,
    model: DoctorViewModel,
    uiState: State<DoctorUiState>,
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
            onIgnore = {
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
            doctorAppScaffoldContent(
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
