package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.DoctorTopBar
import com.vellatra.doctor.core.design.NoPermissionState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorRole
import com.vellatra.doctor.ui.feature.ops.AiDevicesScreen
import com.vellatra.doctor.ui.feature.ops.PackageScreen

  @Composable
  private fun PackageScreenContent(
      model: DoctorViewModel,
      caseId: String,
      controller: NavHostController,
  ) {
      PackageScreen(
          model = model,
          caseId = caseId,
          onBack = { controller.popBackStack() },
          onOpenIntervention = { controller.navigate(DoctorRoutes.cockpit(it)) },
          onOpenSelection = { controller.navigate(DoctorRoutes.selection(it)) },
          onOpenCase = { controller.navigate(DoctorRoutes.packages(it)) { launchSingleTop = true } },
      )
  }

  @Composable
  private fun AiDevicesComposable(
      model: DoctorViewModel,
      controller: NavHostController,
      @Suppress("UNUSED_PARAMETER") animatedContentScope: AnimatedContentScope,
      @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry,
  ) {
      // The subtitle is also the screen name written to the audit record.
      OpsRoleGate(model, { controller.popBackStack() }, "AI 医疗设备") {
          AiDevicesContent(model = model, controller = controller)
      }
  }

  @Composable
  private fun AiDevicesContent(
      model: DoctorViewModel,
      controller: NavHostController,
  ) {
      AiDevicesScreen(
          model = model,
          onBack = { controller.popBackStack() },
          onOpenKnowledge = { controller.navigate("knowledge") },
          onOpenAssistant = { controller.navigate("me") },
      )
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
