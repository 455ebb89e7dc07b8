/*
 * Immutable value pairing a tab number and name with a count and source.
 */
package com.vellatra.doctor.ui.feature.knowledge

internal data class OverviewModule(val tab: Int, val name: String, val count: Int, val source: String)
