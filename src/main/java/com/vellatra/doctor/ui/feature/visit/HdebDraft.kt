/*
 * Holds one immutable draft value with its domain, label and availability flag.
 */
package com.vellatra.doctor.ui.feature.visit

internal data class HdebDraft(
    val domain: String,
    val label: String,
    val value: String,
    val available: Boolean,
)
