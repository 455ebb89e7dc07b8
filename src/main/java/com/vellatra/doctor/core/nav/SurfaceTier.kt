package com.vellatra.doctor.core.nav

/** Visibility tier of a [SurfaceEntry]. */
enum class SurfaceTier { PRIMARY, SECONDARY, ADVANCED }
