package com.vellatra.doctor.core.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.ui.feature.complete.CompleteScreen
import com.vellatra.doctor.ui.feature.journey.JourneyScreen
import com.vellatra.doctor.ui.feature.points.PointsScreen
import com.vellatra.doctor.ui.feature.transcript.TranscriptScreen
import com.vellatra.doctor.ui.feature.trends.TrendsScreen
import com.vellatra.doctor.ui.feature.versions.VersionsScreen
import com.vellatra.doctor.ui.feature.visit.PostVisitScreen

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
  JourneyScreen(model = model, onBack = onBack)
}

@Composable
private fun AnimatedContentScope.postVisitDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  // A missing "id" argument becomes an empty string, which is still passed to the screen and to
  // every route builder below.
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  val onHome =
    remember(controller) {
      {
        // Pops every entry down to and including the existing "home", then pushes one fresh
        // "home", so the back stack ends with a single home and Back leaves the graph.
        controller.navigate("home") {
          popUpTo("home") { inclusive = true }
          launchSingleTop = true
        }
        Unit
      }
    }
  // Keyed on id as well, so a new consultation id rebuilds these callbacks instead of reusing ones
  // holding the old id.
  val onSafety = remember(controller, id) { { controller.navigate(DoctorRoutes.safety(id)); Unit } }
  val onSediment = remember(controller, id) { { controller.navigate(DoctorRoutes.sediment(id)); Unit } }
  val onVersions = remember(controller, id) { { controller.navigate(DoctorRoutes.versions(id)); Unit } }
  val onComplete = remember(controller, id) { { controller.navigate(DoctorRoutes.complete(id)); Unit } }
  val onRecordCheck =
    remember(controller, id) { { controller.navigate(DoctorRoutes.recordCheck(id)); Unit } }
  val onRxAdjust =
    remember(controller, id) { { controller.navigate(DoctorRoutes.rxAdjust(id)); Unit } }
  // The segment comes in at call time, so only the controller is a remember key.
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
  VersionsScreen(model = model, consultationId = id, onBack = onBack)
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
        // launchSingleTop stops a second copy of the post page being pushed when it is already on
        // top.
        controller.navigate(DoctorRoutes.post(id)) { launchSingleTop = true }
        Unit
      }
    }
  // 跳到随访页。
  val onFollowup =
    remember(controller) {
      {
        // A plain navigate, so "followup" is pushed above this page and Back returns here.
        controller.navigate("followup")
        Unit
      }
    }
  val onHome =
    remember(controller) {
      {
        // Same home reset as the post-visit page: clear through "home" and push a single new one.
        controller.navigate("home") {
          popUpTo("home") { inclusive = true }
          launchSingleTop = true
        }
        Unit
      }
    }
  CompleteScreen(model = model, consultationId = id, onBack = onBack, onPost = onPost, onFollowup = onFollowup, onHome = onHome)
}

@Composable
private fun AnimatedContentScope.trendsDestination(
  model: DoctorViewModel,
  controller: NavHostController,
  entry: NavBackStackEntry,
) {
  val id = entry.arguments?.getString("id").orEmpty()
  val onBack = remember(controller) { { controller.popBackStack(); Unit } }
  TrendsScreen(model = model, consultationId = id, onBack = onBack)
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
  PointsScreen(model = model, consultationId = id, onBack = onBack, onLive = onLive)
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
  TranscriptScreen(model = model, consultationId = id, onBack = onBack, onInsight = onInsight)
}
