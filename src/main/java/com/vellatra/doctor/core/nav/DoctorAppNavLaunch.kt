/*
 * Opens a subject's plan route when the id is non-blank; a whitespace-only id counts as blank and
 * pops the back stack instead.
 */
package com.vellatra.doctor.core.nav

import androidx.navigation.NavHostController

/** 有 subjectId 时跳转到方案页（单例置顶），否则返回上一页。 */
internal suspend fun doctorAppNavLaunch(subjectId: String, nav: NavHostController) {
  if (subjectId.isNotBlank()) {
    nav.navigate(DoctorRoutes.plan(subjectId)) { launchSingleTop = true }
  } else {
    nav.popBackStack()
  }
}
