/*
 * Describes one suggested next step: its texts, whether it is enabled, and its action callback.
 */
package com.vellatra.doctor.ui.feature.instrument

internal data class InstrumentNextStep(
    val title: String,
    val body: String,
    val actionLabel: String,
    val enabled: Boolean,
    val onAction: () -> Unit,
)
