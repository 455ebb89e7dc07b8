/*
 * Bundles two strings with a no-argument callback as one immutable value.
 */
package com.vellatra.doctor.ui.feature.visit

/**
 * Generated equality compares onOpen by reference, so separately created lambdas make otherwise
 * equal instances unequal.
 */
internal data class PreDecision(val text: String, val action: String, val onOpen: () -> Unit)
