/*
 * Holds one labelled value and a flag saying whether it is available.
 */
package com.vellatra.doctor.data

data class HdebItem(val label: String, val value: String, val available: Boolean)
