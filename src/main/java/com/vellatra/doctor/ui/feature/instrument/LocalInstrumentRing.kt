/*
 * Bundles one instrument's display values (name, role, status, ratio), an enabled flag and an open
 * callback.
 */
package com.vellatra.doctor.ui.feature.instrument

internal data class LocalInstrumentRing(
    val name: String,
    val role: String,
    val status: String,
    val ratio: Float,
    val enabled: Boolean,
    val onOpen: () -> Unit
)
