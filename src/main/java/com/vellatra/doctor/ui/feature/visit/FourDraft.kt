/*
 * Holds one immutable draft entry of three strings, compared by value.
 */
package com.vellatra.doctor.ui.feature.visit

internal data class FourDraft(val kind: String, val text: String, val tone: String)
