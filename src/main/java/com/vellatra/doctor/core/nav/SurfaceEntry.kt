package com.vellatra.doctor.core.nav

import com.vellatra.doctor.data.DoctorRole

/**
 * A navigation entry in the grouped surface.
 *
 * @param route      Route the entry navigates to; may carry a {subjectId} placeholder.
 * @param label      Display label.
 * @param group      Area the entry belongs to.
 * @param tier       PRIMARY entries are returned by [DoctorSurface.primaryFor].
 * @param roles      Roles permitted to see this entry.
 */
data class SurfaceEntry(
    val route: String,
    val label: String,
    val group: String,
    val tier: SurfaceTier,
    val roles: Set<DoctorRole>,
)
